/*
 * Tests the splash start and its error path. startSplash starts AppHost's server, sets ANDROID_ID
 * to the given device id and launches the app's launcher intent. startDenyingOne answers Dexter's
 * permission request with the first permission denied, then follows to main. The first test checks
 * the toast, the device registration in Firebase Database and the balance of 5 in the title. The
 * second removes the "variables" node so no answer comes, checks the retry behaviour and the error
 * dialog, and restores default_balance 5 in finally so other tests still see it.
 */
package chat.blackout.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.google.firebase.database.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String MAIN = "chat.blackout.app.activities.MainActivity";
    final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void startAsksPermissionsRegistersDeviceAndOpensMain() {
        String id = "start-" + System.nanoTime();
        Activity main = startDenyingOne(id);
        assertEquals(main.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The default balance of 5 comes from the variables node.
        assertEquals(5L, prefs.getLong("default_balance", -1));
        assertEquals(id, prefs.getString("DEVICE_ID", null));
        // Only the device's node, created with the default, could have sent "balance" back.
        assertEquals(5L, prefs.getLong("balance", -1));
        assertEquals("5 gas", title(main));
        // The first controller is the splash, which finishes once main opens.
        assertTrue(AppHost.controllers.get(0).get().isFinishing());
    }

    @Test
    public void noAnswerRetriesOnceThenAsksToRetryOrClose() {
        DatabaseReference variables = root.child("variables");
        variables.removeValue();
        AlertDialog dialog;
        try {
            // The permissions are granted up front, so no Dexter screen comes between the splash
            // and its wait.
            shadowOf(AppHost.app()).grantPermissions(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, READ_PHONE_STATE);
            Activity left = startSplash("left-" + System.nanoTime());
            AppHost.run(100);
            // This splash is destroyed before its wait ends; the next 11 s show it raises no error
            // dialog.
            AppHost.controller(left).pause().stop().destroy();
            AppHost.run(11000);
            assertNull(ShadowDialog.getLatestDialog());
            Activity first = startSplash("fail-" + System.nanoTime());
            // After 9 s without an answer there is still no dialog; awaitDialog then waits up to
            // 11 s more for the one that follows the retry.
            AppHost.run(9000);
            assertNull(ShadowDialog.getLatestDialog());
            dialog = awaitDialog(null);
            // The dialog cannot be cancelled, so the only ways out are its two buttons.
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(first.getString(R.string.repeat_connection), dialog.getButton(BUTTON_POSITIVE).getText().toString());
            assertEquals(first.getString(R.string.close_application), dialog.getButton(BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(BUTTON_NEGATIVE).performClick();
            AppHost.run(50);
            // Close finishes the splash.
            assertTrue(first.isFinishing());

            startSplash("fail-" + System.nanoTime());
            dialog = awaitDialog(dialog);
            dialog.getButton(BUTTON_POSITIVE).performClick();
            AppHost.run(4000);
            // 4 s after Retry the latest dialog is still the old one, so the retry is waiting
            // again instead of failing at once.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            dialog = awaitDialog(dialog);
        } finally {
            variables.child("default_balance").setValue(5L);
        }
        // The late answer also reaches the earlier tries' listeners: forget what they start.
        AppHost.run(1500);
        // Drains the queue so the follow below sees only what this retry starts.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
        }
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertNotNull(AppHost.follow(MAIN, 2000));
    }

    /** Launches with no permission granted and answers Dexter's request, denying the first one. */
    private static Activity startDenyingOne(String deviceId) {
        startSplash(deviceId);
        Activity dexter = AppHost.follow("com.karumi.dexter.DexterActivity", 500);
        PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // -1 is PERMISSION_DENIED; the remaining zeros mean granted.
        results[0] = -1;
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Main may take up to 10 s to open after the answer.
        return AppHost.follow(MAIN, 10000);
    }

    private static Activity startSplash(String deviceId) {
        AppHost.startServer();
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        return AppHost.launch(AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName()));
    }

    static String title(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static AlertDialog awaitDialog(Dialog previous) {
        // Polls every 50 ms for up to 11 s and skips the previous dialog, so a dialog that is
        // still showing is not returned twice.
        for (int t = 0; t < 11000; t += 50) {
            AppHost.run(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != previous && dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no error dialog");
    }
}
