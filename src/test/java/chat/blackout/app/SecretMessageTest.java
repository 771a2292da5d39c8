/*
 * Tests secret text messages end to end on the main screen. Sending starts a share chooser whose
 * text ends in a link. shared() takes the part after "?l=", decrypts it with NetworkUtils.decrypt
 * and checks its form. open() feeds that payload back to main as a new intent built by
 * AppHost.link. The first opening shows the text in the incoming dialog and a second shows only a
 * deleted toast. A reply from that dialog, or the compose dialog's send button or keyboard action,
 * produces a new payload, while an empty compose shares nothing.
 */
package chat.blackout.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import chat.blackout.app.activities.MainActivity;
import chat.blackout.app.fragments.OutgoingSecretMessageFragment;
import chat.blackout.app.utils.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretMessageTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    /** The last share chooser started since the last call, or null. */
    private static Intent chooser(MainActivity main) {
        Intent chooser = null;
        // Every started activity is drained, and only the last chooser is kept.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            chooser = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : chooser;
        }
        return chooser;
    }

    /** The payload of the link in the last share chooser. */
    private static String shared(MainActivity main) {
        // The chooser wraps the real send intent in EXTRA_INTENT, and the link text comes from
        // that inner intent.
        String text = chooser(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(main.getString(R.string.text_with_message_secret)));
        // Adding 3 skips the "?l=" marker itself.
        String payload = NetworkUtils.decrypt(text.substring(text.indexOf("?l=") + 3));
        // The payload must be a comma-free first field, then 0, then "secret"; on failure the
        // payload is the assertion message.
        assertTrue(payload, payload.matches("[^,]+,0,secret"));
        return payload;
    }

    private static void open(MainActivity main, String payload) {
        AppHost.controller(main).newIntent(AppHost.link(payload));
        AppHost.follow(null, 1000);
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        // The 50 ms let pending fragment transactions commit before the tag lookup.
        AppHost.run(50);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(MainActivity main) {
        return ((TextView) dialog(main, "incoming_dialog").findViewById(R.id.messageText)).getText().toString();
    }

    @Test
    public void secretMessageIsShownOnceAndReplyComposesAnother() {
        MainActivity main = (MainActivity) AppHost.startApp("secret-text");
        main.sendSecretMessage("meet at noon");
        String payload = shared(main);
        open(main, payload);
        assertEquals("meet at noon", message(main));
        open(main, payload);
        // Opening the same payload a second time shows only the deleted toast, so the message is
        // readable once.
        assertEquals(main.getString(R.string.secret_deleted), ShadowToast.getTextOfLatestToast());

        // The incoming dialog's positive button opens the compose dialog under the
        // "secret_message" tag.
        dialog(main, "incoming_dialog").getButton(BUTTON_POSITIVE).performClick();
        AlertDialog compose = dialog(main, "secret_message");
        ((EditText) compose.findViewById(R.id.messageInput)).setText("see you");
        compose.getButton(BUTTON_POSITIVE).performClick();
        AppHost.run(50);
        open(main, shared(main));
        assertEquals("see you", message(main));
    }

    @Test
    public void composeSendsOnlyTypedTextAlsoFromTheKeyboard() {
        MainActivity main = (MainActivity) AppHost.startApp("secret-compose");
        OutgoingSecretMessageFragment.newInstance().show(main.getSupportFragmentManager(), "secret_message");
        dialog(main, "secret_message").getButton(BUTTON_POSITIVE).performClick();
        AppHost.run(50);
        // Sending an empty input starts no chooser.
        assertNull(chooser(main));

        OutgoingSecretMessageFragment.newInstance().show(main.getSupportFragmentManager(), "secret_message");
        EditText input = dialog(main, "secret_message").findViewById(R.id.messageInput);
        input.setText("typed");
        // The keyboard send action shares the text just as the button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        open(main, shared(main));
        assertEquals("typed", message(main));
    }
}
