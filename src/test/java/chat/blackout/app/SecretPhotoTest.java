/*
 * Tests secret photos: picking an image in compose, uploading it to Firebase Storage, sharing the
 * link and opening it once. pickImage answers the picker chooser (request code 2) with a content
 * URI whose stream is registered on Robolectric's content resolver. shared() reads the link from
 * the share chooser (request code 102) and checks the payload. hold() parks a task on Firebase
 * Storage's executor, so the tests can leave or recreate the screen mid-transfer before opening
 * the latch. The first test checks that the shown image is scaled, that no download file stays
 * behind and that the stored image is gone. The second checks that the recreated screen picks up
 * the upload in flight.
 */
package chat.blackout.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import chat.blackout.app.activities.MainActivity;
import chat.blackout.app.fragments.OutgoingSecretMessageFragment;
import chat.blackout.app.utils.NetworkUtils;

import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretPhotoTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    /** The last chooser started for a result, with its request code checked. */
    private static Intent chooser(Activity main, int requestCode) {
        IntentForResult last = null;
        // Every started-for-result intent is drained, and only the last chooser is kept.
        for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            last = Intent.ACTION_CHOOSER.equals(next.intent.getAction()) ? next : last;
        }
        assertEquals(requestCode, last.requestCode);
        return last.intent;
    }

    /** The payload of the photo link that the last chooser shares. */
    private static String shared(Activity main) {
        String text = chooser(main, 102).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String payload = NetworkUtils.decrypt(text.substring(text.indexOf("?l=") + 3));
        // The payload is "0,0,secret_image," and then 28 word characters, the image name later
        // used as the storage path.
        assertTrue(payload, payload.matches("0,0,secret_image,\\w{28}"));
        return payload;
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        AppHost.run(50);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Picks a 1600x800 PNG with the compose dialog's image button; its stream has none available at first. */
    private static void pickImage(MainActivity main) throws Exception {
        OutgoingSecretMessageFragment.newInstance().show(main.getSupportFragmentManager(), "secret_message");
        dialog(main, "secret_message").findViewById(R.id.selectImage).performClick();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1600x800 bitmap, with a 2:1 aspect ratio, is compressed to PNG bytes in memory.
        Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery/picked");
        shadowOf(main.getContentResolver()).registerInputStream(picked,
                new SequenceInputStream(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(png.toByteArray())));
        // Answering request code 2 with the URI as data plays the gallery's reply to the picker.
        shadowOf(main).receiveResult(chooser(main, 2), Activity.RESULT_OK, new Intent().setData(picked));
        // The 500 ms give time for the decode, compression and start of the upload.
        AppHost.run(500);
    }

    /** Holds the storage thread: a small transfer ends before a test could pause it. */
    private static CountDownLatch hold() throws Exception {
        // EXECUTOR is a private static field, so it is reached by reflection.
        Field storageThread = FirebaseStorage.class.getDeclaredField("EXECUTOR");
        storageThread.setAccessible(true);
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) storageThread.get(null)).submit(() -> gate.await(10, TimeUnit.SECONDS));
        return gate;
    }

    @Test
    public void secretPhotoIsCompressedSharedShownOnceAndDeleted() throws Exception {
        MainActivity main = (MainActivity) AppHost.startApp("secret-photo");
        pickImage(main);
        String payload = shared(main);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Files named "images" in the temp directory are counted first, so the later check shows
        // the download left none behind.
        int downloads = tmp.list((dir, name) -> name.startsWith("images")).length;
        CountDownLatch gate = hold();
        AppHost.controller(main).newIntent(AppHost.link(payload));
        AppHost.follow(null, 1000);
        // The screen saves its state and stops while the download is still held.
        AppHost.controller(main).pause().saveInstanceState(new Bundle()).stop(); // away mid-download
        // The latch opens only after the screen has stopped, so the download finishes while main
        // is away.
        gate.countDown();
        AppHost.controller(main).restart().resume();
        AppHost.run(200);
        ImageView image = dialog(main, "incoming_dialog").findViewById(R.id.imageView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 1600x800 shown as 1280x640 is a scale of 0.8 that keeps the 2:1 ratio.
        assertEquals(1280, shown.getWidth());
        assertEquals(640, shown.getHeight());
        assertEquals(downloads, tmp.list((dir, name) -> name.startsWith("images")).length);

        boolean[] failed = {false};
        // split(",")[3] is the 28-character name; fetching it again must fail after it has been
        // viewed.
        FirebaseStorage.getInstance().getReference().child("secret_images/" + payload.split(",")[3])
                .getFile(File.createTempFile("again", ".jpg")).addOnFailureListener(e -> failed[0] = true);
        AppHost.run(100);
        assertTrue(failed[0]);
    }

    @Test
    public void uploadInFlightIsSharedByTheRecreatedScreen() throws Exception {
        MainActivity main = (MainActivity) AppHost.startApp("secret-photo-recreate");
        CountDownLatch gate = hold();
        pickImage(main);
        MainActivity recreated = AppHost.controller(main).recreate().get();
        // The held upload keeps its progress dialog open across the recreation.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        gate.countDown();
        AppHost.run(500);
        // Once the latch opens the upload ends and the dialog closes. shared(recreated) then
        // requires the share chooser to come from the new activity.
        assertFalse(progress.isShowing());
        shared(recreated);
    }
}
