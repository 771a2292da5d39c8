/*
 * Shows one room's messages and sends new ones. The send button queues the text and starts a
 * TimestampFetchTask; each TimestampEvent, received on the main thread, takes the oldest queued
 * text and stores it under rooms/<roomId>/messages. It then reads the room's users and asks the
 * api to push to every other member's token. A value listener keeps the stored Dialog's message
 * count in step with the database until onDestroy removes it, along with the adapter's listener.
 */
package chat.blackout.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;

import chat.blackout.app.R;
import chat.blackout.app.events.TimestampEvent;
import chat.blackout.app.messages.FirebaseMessagesAdapter;
import chat.blackout.app.model.Dialog;
import chat.blackout.app.model.Message;
import chat.blackout.app.model.UserFire;
import chat.blackout.app.service.MyApplication;
import chat.blackout.app.tasks.TimestampFetchTask;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.stfalcon.chatkit.messages.MessagesList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {
    private String roomId;
    private DatabaseReference messagesRef;
    private FirebaseMessagesAdapter adapter;
    private EditText chatInput;
    /**
     * Texts waiting for a timestamp, in send order; each event consumes one.
     */
    private final Queue<String> pendingTexts = new LinkedList<>();

    private final ValueEventListener countListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Dialog dialog = Dialog.getDialog(roomId);
            if (dialog != null) {
                // Counts the direct children of the messages node, one per stored message.
                dialog.setAllMessagesCount(snapshot.getChildrenCount());
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        roomId = getIntent().getStringExtra("roomId");
        setTitle(roomId);

        messagesRef = FirebaseDatabase.getInstance().getReference().child("rooms").child(roomId).child("messages");
        adapter = new FirebaseMessagesAdapter(MainActivity.userIdentifier, messagesRef, null);
        ((MessagesList) findViewById(R.id.messagesList)).setAdapter(adapter);
        messagesRef.addValueEventListener(countListener);

        chatInput = findViewById(R.id.chatInput);
        findViewById(R.id.chatSendButton).setOnClickListener(view -> {
            String text = chatInput.getText().toString();
            // Empty input is ignored, so no timestamp is requested for it.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            pendingTexts.add(text);
            // Clearing right after queuing lets the next text be typed while the timestamp is
            // fetched.
            chatInput.setText("");
            // Each click starts its own task, so one queued text pairs with one event.
            new TimestampFetchTask().execute();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // While unregistered the activity receives no events; queued texts stay until a later
        // event takes them.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing both listeners stops database callbacks into a destroyed activity.
        messagesRef.removeEventListener(countListener);
        messagesRef.removeEventListener(adapter.childListener);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimestampEvent(TimestampEvent event) {
        String text = pendingTexts.poll();
        // An event with nothing queued sends nothing.
        if (text == null) {
            return;
        }
        long date = Long.parseLong(event.timestamp);
        // A timestamp of 0 falls back to the device clock.
        if (date == 0) {
            date = System.currentTimeMillis();
        }
        // push creates a new unique child key, which also becomes the message's id.
        DatabaseReference messageRef = messagesRef.push();
        messageRef.setValue(new Message(messageRef.getKey(), text, MainActivity.userIdentifier, date, null));

        FirebaseDatabase.getInstance().getReference().child("rooms").child(roomId).child("users")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        ArrayList<String> tokens = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // The sender is skipped, so only other members get a push.
                            if (!child.getKey().equals(MainActivity.userIdentifier)) {
                                tokens.add(child.getValue(UserFire.class).getUser().get("token"));
                            }
                        }
                        // With no other members, no request is made.
                        if (tokens.isEmpty()) {
                            return;
                        }
                        MyApplication.api.sendPush(tokens).enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
}
