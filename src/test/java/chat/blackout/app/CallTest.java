/*
 * Tests the call flow through the main screen and TalkActivity. call taps the Call tab, checks
 * that the caller screen waits, and decodes the shared link to check it names the user and call
 * id. open delivers a link to a running main screen, as a second phone would receive it, and looks
 * for a call screen among the activities started since. The tests check connecting and hanging up
 * between two users, the recall offer after a call hung up alone, and which links start a call.
 */
package chat.blackout.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import chat.blackout.app.activities.MainActivity;
import chat.blackout.app.model.User;
import chat.blackout.app.utils.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String TALK = "chat.blackout.app.activities.TalkActivity";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    /** Taps the Call tab; returns the call screen it starts and checks the link it shares. */
    private static Activity call(Activity main) {
        main.findViewById(R.id.button_call).performClick();
        Activity talk = AppHost.follow(TALK, 1000);
        assertEquals("caller", talk.getIntent().getStringExtra("type"));
        assertEquals(main.getString(R.string.call_waiting), state(talk));
        // Launches nothing new but records the chooser the call screen queued, so the loop below
        // can find it.
        AppHost.follow(null, 0);
        Intent chooser = null;
        for (Intent intent : AppHost.started) {
            // Keeps the last chooser started, since earlier tests' intents were cleared by reset.
            chooser = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent : chooser;
        }
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(MainActivity.userIdentifier + "," + talk.getIntent().getStringExtra("userId"),
                NetworkUtils.decrypt(text.substring(text.indexOf("?l=") + 3)));
        return talk;
    }

    private static String state(Activity talk) {
        return ((TextView) talk.findViewById(R.id.talkStateView)).getText().toString();
    }

    /** Opens a link on the running main screen; returns the call screen it starts, or null. */
    private static Activity open(Activity main, String payload) {
        // Only activities launched after this count belong to this link.
        int before = AppHost.controllers.size();
        AppHost.controller(main).newIntent(AppHost.link(payload));
        AppHost.follow(null, 500);
        for (int i = before; i < AppHost.controllers.size(); i++) {
            if (AppHost.controllers.get(i).get().getClass().getName().equals(TALK)) {
                return AppHost.controllers.get(i).get();
            }
        }
        return null;
    }

    @Test
    public void callLinkConnectsAnotherUserAndHangUpEndsBoth() {
        Activity callerMain = AppHost.startApp("call-caller");
        String callerId = MainActivity.userIdentifier;
        Activity caller = call(callerMain);
        String link = callerId + "," + caller.getIntent().getStringExtra("userId");

        // Stores the next user id, so the second app start acts as another user and its link is
        // not refused as the caller's own.
        User.saveUser(new User(Long.parseLong(callerId) + 1, 28));
        Activity receiver = open(AppHost.startApp("call-peer"), link);
        assertEquals("receiver", receiver.getIntent().getStringExtra("type"));
        // Both screens show the connected text formatted with 0 and 0.
        String connected = caller.getString(R.string.call_connected, 0, 0);
        assertEquals(connected, state(caller));
        assertEquals(connected, state(receiver));

        receiver.findViewById(R.id.hangUpButton).performClick();
        AppHost.run(100);
        assertTrue(receiver.isFinishing());
        assertTrue(caller.isFinishing());
        assertEquals(caller.getString(R.string.call_ended), state(caller));
        // The other side hung up, so no recall dialog is waiting.
        assertFalse(MainActivity.pendingRecallDialog);
    }

    @Test
    public void waitingCallHungUpAloneOffersRecall() {
        Activity main = AppHost.startApp("call-recall");
        Activity caller = call(main);
        // The main screen is paused, so the recall dialog waits until it resumes.
        AppHost.controller(main).pause();
        caller.findViewById(R.id.hangUpButton).performClick();
        AppHost.run(100);
        assertTrue(caller.isFinishing());
        AppHost.controller(main).resume();

        AlertDialog recall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(recall.isShowing());
        assertEquals(main.getString(R.string.str_dialog_recall_need), shadowOf(recall).getMessage().toString());
        recall.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity again = AppHost.follow(TALK, 1000);
        assertEquals("caller", again.getIntent().getStringExtra("type"));
        // Recall starts a fresh call with a new call id.
        assertNotEquals(caller.getIntent().getStringExtra("userId"), again.getIntent().getStringExtra("userId"));
    }

    @Test
    public void callLinkStartsCallOnlyFromAnotherUserWithACallId() {
        Activity main = AppHost.startApp("call-rules");
        String callId = String.valueOf(System.nanoTime());
        // A link carrying the user's own id starts no call.
        assertNull(open(main, MainActivity.userIdentifier + "," + callId));
        // A call id of "0" starts no call either.
        assertNull(open(main, "42,0"));

        Activity receiver = open(main, "42," + callId);
        assertEquals("receiver", receiver.getIntent().getStringExtra("type"));
        // The call id is fresh and no caller waits on it, so the receiver screen opens and shows
        // the call as ended.
        assertEquals(main.getString(R.string.call_ended), state(receiver));
    }
}
