/*
 * Creates, joins and shares rooms and secret messages. joinRoom writes the user's push token under
 * rooms/<roomId>/users and saves a local Dialog, and shareLink sends text plus an encoded payload
 * through a chooser. An invitation is opened only after a single read confirms the room still
 * exists. The two send methods turn the PIN lock off and widen pinLockDelay before the chooser
 * leaves the app.
 */
package chat.blackout.app.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import chat.blackout.app.R;
import chat.blackout.app.model.Dialog;
import chat.blackout.app.model.Message;
import chat.blackout.app.model.UserFire;
import chat.blackout.app.service.MyApplication;
import chat.blackout.app.utils.NetworkUtils;
import chat.blackout.app.utils.PinUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

public class InviteActivity extends AppCompatActivity {

    public void shareRoom(String roomId) {
        if (roomId == null) {
            // push().getKey() makes a new unique key without writing anything, so the room comes
            // into being when joinRoom writes its first user.
            roomId = FirebaseDatabase.getInstance().getReference().child("rooms").push().getKey();
        }
        joinRoom(roomId);
        shareLink(R.string.text_with_message, roomId);
    }

    public void openInvitation(final String roomId) {
        FirebaseDatabase.getInstance().getReference().child("rooms").child(roomId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing room shows the deleted-secret message and is not joined.
                        if (!snapshot.exists()) {
                            Toast.makeText(InviteActivity.this, R.string.secret_deleted, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        joinRoom(roomId);
                        openChat(roomId, MainActivity.userIdentifier);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    public void sendChatInvitation() {
        PinUtils.disablePinCode(this);
        // Per pinLockDelay, the app may then stay 15 seconds in the background before the PIN is
        // asked for again.
        MyApplication.pinLockDelay = 15000;
        shareRoom(null);
    }

    public void sendSecretMessage(String text) {
        DatabaseReference secretRef = FirebaseDatabase.getInstance().getReference().child("secrets").push();
        DatabaseReference messageRef = secretRef.child("messages").push();
        // The message is written under secrets/<key>/messages before the link is shared.
        messageRef.setValue(new Message(messageRef.getKey(), text, MainActivity.userIdentifier, System.currentTimeMillis(), null));
        PinUtils.disablePinCode(this);
        MyApplication.pinLockDelay = 15000;
        // Before encoding, the payload joins the secret's key, "0" and "secret" with commas.
        shareLink(R.string.text_with_message_secret, secretRef.getKey() + ",0,secret");
    }

    public void openChat(String roomId, String uid) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra("roomId", roomId);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    private void joinRoom(String roomId) {
        UserFire userFire = new UserFire();
        // Stores this device's push token so that ChatActivity on other members' devices can push
        // to it.
        userFire.setUser("token", FirebaseInstanceId.getInstance().getToken());
        FirebaseDatabase.getInstance().getReference().child("rooms").child(roomId).child("users")
                .child(MainActivity.userIdentifier).setValue(userFire);
        new Dialog(roomId, MainActivity.userIdentifier).saveIfNew();
    }

    private void shareLink(int textId, String payload) {
        String shareBody = getString(textId) + " http://app.example/s.html?l=" + NetworkUtils.encrypt(payload);

        Intent sendIntent = new Intent().setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // sms_body carries the same text for messaging apps that read that extra.
        sendIntent.putExtra("sms_body", shareBody);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.str_choose_app_for_send)), 101);
    }
}
