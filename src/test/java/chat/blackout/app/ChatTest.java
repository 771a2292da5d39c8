/*
 * Tests sending in a chat and joining a chat by invitation link, reading the Firebase database
 * through ChatsTest's helpers. until polls a condition while the app runs, and send types a
 * message, taps send and waits until the message with that text is in the room. The first test
 * serves the time from a local HTTP server to check where a message's date comes from, and the
 * others follow a shared link from another user, or to a room that does not exist.
 */
package chat.blackout.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import chat.blackout.app.activities.*;
import chat.blackout.app.model.*;
import chat.blackout.app.utils.NetworkUtils;

import com.google.firebase.database.DataSnapshot;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static chat.blackout.app.ChatsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a sent message's date and text. Job 6: chat invitation. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String CHAT = ChatActivity.class.getName();

    @After
    public void tearDown() {
        AppHost.reset();
    }

    static void until(BooleanSupplier condition) {
        // Up to 200 rounds of 50 ms of looper time before the condition must hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppHost.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static DataSnapshot send(Activity chat, String room, String text) {
        ((EditText) chat.findViewById(R.id.chatInput)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
        List<DataSnapshot> sent = new ArrayList<>();
        until(() -> {
            // Looks the message up by its text, so each text sent in a room must be unique for the
            // right message to come back.
            read("rooms/" + room + "/messages").getChildren().forEach(m -> {
                if (text.equals(m.child("text").getValue())) sent.add(m);
            });
            return !sent.isEmpty();
        });
        return sent.get(0);
    }

    @Test
    public void messageTakesServerTimeElsePhoneTimeAndEmptyTextIsNotSent() throws Exception {
        HttpServer clock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        clock.createContext("/", e -> {
            // 25 is the byte length of the JSON below.
            e.sendResponseHeaders(200, 25);
            e.getResponseBody().write("{\"timestamp\": \"86400000\"}".getBytes());
            e.close();
        });
        clock.start();
        String room = "clock-" + UUID.randomUUID();
        // The room name doubles as the sender id, so the test uses no existing user.
        MainActivity.userIdentifier = room;
        try {
            System.setProperty("blackout.api.url", "http://127.0.0.1:" + clock.getAddress().getPort() + "/api/main");
            Activity chat = AppHost.launch(new Intent(AppHost.app(), ChatActivity.class).putExtra("roomId", room));
            chat.findViewById(R.id.chatSendButton).performClick(); // empty: nothing to send
            // The message date takes the timestamp the server sends, not the phone clock.
            assertEquals(86400000L, send(chat, room, "server").child("date").getValue());
            clock.removeContext("/");
            clock.createContext("/", e -> { // an empty answer
                // Length -1 sends no body, so the app has no server time and falls back to the
                // phone clock.
                e.sendResponseHeaders(200, -1);
                e.close();
            });
            long before = System.currentTimeMillis();
            assertTrue((Long) send(chat, room, "phone").child("date").getValue() >= before);
            // Two messages only, which shows the empty tap earlier sent nothing.
            assertEquals(2, read("rooms/" + room + "/messages").getChildrenCount());
        } finally {
            clock.stop(0);
            // Points the property back at the shared API server for later tests.
            AppHost.startServer();
        }
    }

    @Test
    public void sharedLinkJoinsAnotherUserToTheRoomAndTheyChat() {
        Activity mainA = AppHost.startApp("invite-" + UUID.randomUUID());
        String userA = MainActivity.userIdentifier;
        mainA.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity(), share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both actions are joined into one string so a single assertion checks the chooser and the
        // share it wraps.
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, chooser.getAction() + share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        String prefix = mainA.getString(R.string.text_with_message) + " http://app.example/s.html?l=";
        assertTrue(text, text.startsWith(prefix));
        // The decrypted link payload is the new room id, which the sharer has already joined.
        String room = NetworkUtils.decrypt(text.substring(prefix.length()));
        assertTrue(read("rooms/" + room + "/users").hasChild(userA));
        assertEquals(userA, Dialog.getDialog(room).getUid());
        ((MainActivity) mainA).openChat(room, userA);
        Activity chatA = AppHost.follow(CHAT, 1000);

        // Deleting the dialogs and saving user id + 1 make the same process act as a second phone
        // with another user.
        Dialog.deleteAll(Dialog.class); // the other phone: its own user, no dialogs
        User.saveUser(new User(Long.parseLong(userA) + 1, 0));
        AppHost.launch(AppHost.link(room));
        Activity chatB = AppHost.follow(CHAT, 1000);
        String userB = MainActivity.userIdentifier;
        assertTrue(read("rooms/" + room + "/users").hasChild(userB));
        assertEquals(userB, Dialog.getDialog(room).getUid());
        String id = send(chatB, room, "hi").getKey();
        // The message from B shows at position 0 in A's open chat, where the newest message goes.
        until(() -> messages(chatA).getMessagePositionById(id) == 0);
    }

    @Test
    public void linkToMissingRoomShowsSecretDeletedAndOpensNoChat() {
        AppHost.startServer();
        String room = "missing-" + UUID.randomUUID();
        // Only the link is launched, not the whole app, so the server is started above by hand.
        Activity main = AppHost.launch(AppHost.link(room));
        AppHost.run(500);
        assertEquals(main.getString(R.string.secret_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // The link neither creates the room nor adds a dialog for it.
        assertFalse(read("rooms/" + room).exists());
        assertNull(Dialog.getDialog(room));
    }
}
