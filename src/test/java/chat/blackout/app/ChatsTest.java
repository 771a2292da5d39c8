/*
 * Tests the chats list on the main screen and reading messages in a chat, with Firebase data
 * written through db and room before the app starts. Each Dialog stores how many messages were
 * read, and a row's badge shows while the room holds more. read, row and badge are shared with
 * ChatTest to inspect the database and the list.
 */
package chat.blackout.app;

import android.app.Activity;
import android.graphics.drawable.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import chat.blackout.app.activities.MainActivity;
import chat.blackout.app.model.*;

import com.google.firebase.database.*;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static chat.blackout.app.ChatTest.*;
import static org.junit.Assert.*;

/** Jobs 4 (chats list) and 5 (chat). */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    static void room(String room, int n) { // messages m0.., each on its own day
        for (int i = 0; i < n; i++) {
            // Message i is dated noon of day i in UTC: i days of 86400000 ms plus 43200000 ms.
            db("rooms/" + room + "/messages/m" + i).setValue(new Message("m" + i, "t", "peer", 86400000L * i + 43200000, null));
        }
    }

    static DataSnapshot read(String path) {
        DataSnapshot[] out = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // The value arrives on the main looper, so the looper must run; without a callback in 20
        // ms this returns null.
        AppHost.run(20);
        return out[0];
    }

    static MessagesListAdapter messages(Activity chat) {
        return (MessagesListAdapter) ((RecyclerView) chat.findViewById(R.id.messagesList)).getAdapter();
    }

    static View row(Activity main, String room) {
        RecyclerView list = main.findViewById(R.id.dialog_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are searched, and a room missing from the list gives
            // null.
            if (room.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_dialog_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean badge(Activity main, String room) {
        return row(main, room).findViewById(R.id.new_message_view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsDialogsAndBadgesDropsGoneRoomsAndSurvivesRecreation() {
        String id = UUID.randomUUID().toString(), read = "read-" + id, unread = "unread-" + id, gone = "gone-" + id;
        room(read, 2);
        room(unread, 3);
        new Dialog(read, "me").setAllMessagesCount(2);
        new Dialog(unread, "me").setAllMessagesCount(1);
        new Dialog(gone, "me").setAllMessagesCount(0);
        Activity main = AppHost.startApp(id);
        AppHost.run(500);
        // The read room has 2 messages and count 2, so it has no badge; the unread room has 3 and
        // count 1, so it has one.
        assertTrue(!badge(main, read) && badge(main, unread));
        LayerDrawable avatar = (LayerDrawable) ((ImageView) row(main, read).findViewById(R.id.avatar)).getDrawable();
        // The avatar colour is opaque black plus the low 24 bits of the room name's hash code.
        assertEquals(0xFF000000 | read.hashCode() & 0xFFFFFF, ((ColorDrawable) avatar.getDrawable(0)).getColor());
        assertNotNull(avatar.getDrawable(1));
        // The gone room has no messages in the database, so its row is dropped and its dialog
        // deleted, leaving 2.
        assertNull(row(main, gone));
        assertEquals(2, Dialog.getDialogs().size());
        assertEquals(View.GONE, main.findViewById(R.id.dialog_empty_view).getVisibility());

        // Adding a third message raises the read room above its count, so its badge turns on while
        // the list is shown.
        room(read, 3);
        AppHost.run(200);
        assertTrue(badge(main, read));
        main = AppHost.controller(main).recreate().get();
        AppHost.run(500);
        // Badges come back the same after the activity is recreated.
        assertTrue(badge(main, unread) && badge(main, read));
    }

    @Test
    public void noDialogsShowsTheEmptyView() {
        Activity main = AppHost.startApp("empty-" + UUID.randomUUID());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialog_empty_view).getVisibility());
    }

    @Test
    public void itemOpensRoomWithDayHeadersSendsAndReadingClearsTheBadge() {
        String room = "chat-" + UUID.randomUUID();
        room(room, 2);
        UserFire peer = new UserFire();
        peer.setUser("token", room);
        db("rooms/" + room + "/users/peer").setValue(peer);
        new Dialog(room, "me").setAllMessagesCount(0);
        Activity main = AppHost.startApp(room);
        AppHost.run(300);
        assertTrue(badge(main, room));
        row(main, room).performClick();
        Activity chat = AppHost.follow(CHAT, 1000);
        AppHost.controller(main).pause().stop();
        AppHost.run(200);
        MessagesListAdapter adapter = messages(chat);
        // Two messages on different days give 4 items: each message plus its day header, newest
        // first.
        assertEquals(4, adapter.getItemCount()); // newest first, each day's header above it
        assertEquals(0, adapter.getMessagePositionById("m1"));
        assertEquals(2, adapter.getMessagePositionById("m0"));
        // Opening the room sets the read count to the 2 messages there.
        assertEquals(2, Dialog.getDialog(room).getAllMessagesCount());

        assertEquals(MainActivity.userIdentifier, send(chat, room, "hello").child("senderName").getValue());
        // The push the API server receives lists just this room.
        until(() -> AppHost.server.pushes.contains(Collections.singletonList(room)));
        // The new message and a header for its day make 6 items.
        assertEquals(6, adapter.getItemCount());
        assertEquals(3, Dialog.getDialog(room).getAllMessagesCount());
        AppHost.controller(chat).pause().stop().destroy();
        AppHost.controller(main).restart().resume();
        AppHost.run(300);
        // With the read count now 3, the list drops the badge once main resumes.
        assertFalse(badge(main, room));
    }
}
