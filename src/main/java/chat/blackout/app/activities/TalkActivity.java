/*
 * Runs one side of a call through a single database value. The caller writes "waiting" and
 * listens; the callee answers a "waiting" state by writing "connected" and listening; either side
 * writing "ended" ends the call for both. The shared stateListener starts the audio mode, wake
 * lock and timer on the first "connected", and endCall tears them down, with the ended flag
 * letting that teardown run only once.
 */
package chat.blackout.app.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import chat.blackout.app.R;
import chat.blackout.app.utils.NetworkUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Sets a call up under calls/<callId>/state ("waiting", "connected", "ended") and shows it. The voice
 * stream itself needs the device's audio and a media engine and is not part of this screen.
 */
public class TalkActivity extends AppCompatActivity {
    public static boolean outgoingCallPending;
    private DatabaseReference stateRef;
    private TextView stateView;
    private boolean caller;
    /**
     * True once a non-null state has been seen, so that a later null means the node was removed.
     */
    private boolean existed;
    private boolean ended;
    /**
     * Elapsed-realtime milliseconds at connection; 0 means the call never connected.
     */
    private long connectedAt;
    private final Handler handler = new Handler();

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            // The label shows minutes and seconds: 125 seconds shows as 2 and 5.
            long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            stateView.setText(getString(R.string.call_connected, seconds / 60, seconds % 60));
            // Reschedules itself every second until endCall or onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final ValueEventListener stateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Object state = snapshot.getValue();
            // The connectedAt check runs the setup once, even if "connected" is delivered again.
            if ("connected".equals(state) && connectedAt == 0) {
                connectedAt = SystemClock.elapsedRealtime();
                ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
                NetworkUtils.acquireWakeLock(TalkActivity.this);
                timer.run();
            } else if ("ended".equals(state) || (state == null && existed)) {
                endCall(false);
            }
            // Updated after the checks, so an initial null does not end a call that has not begun.
            existed |= state != null;
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);

        caller = "caller".equals(getIntent().getStringExtra("type"));
        // Caller and callee name the call node from different extras.
        String callId = getIntent().getStringExtra(caller ? "userId" : "needToCallId");
        stateRef = FirebaseDatabase.getInstance().getReference().child("calls").child(callId).child("state");
        stateView = findViewById(R.id.talkStateView);
        ((TextView) findViewById(R.id.talkPeerView)).setText(callId);
        findViewById(R.id.hangUpButton).setOnClickListener(view -> endCall(true));

        if (caller) {
            stateRef.setValue("waiting");
            stateView.setText(R.string.call_waiting);
            stateRef.addValueEventListener(stateListener);
            return;
        }
        stateRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Any state other than "waiting", including no state, shows the call as ended
                // without listening.
                if ("waiting".equals(snapshot.getValue())) {
                    stateRef.setValue("connected");
                    stateRef.addValueEventListener(stateListener);
                } else {
                    ended = true;
                    stateView.setText(R.string.call_ended);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        endCall(true);
    }

    @Override
    protected void onDestroy() {
        stateRef.removeEventListener(stateListener);
        handler.removeCallbacks(timer);
        super.onDestroy();
    }

    private void endCall(boolean hangUp) {
        if (!ended) {
            ended = true;
            if (hangUp) {
                // Only a local hang-up writes "ended"; when the peer ended the call, the value is
                // already there.
                stateRef.setValue("ended");
            }
            // A caller whose call never connected sets pendingRecallDialog.
            if (caller && connectedAt == 0) {
                MainActivity.pendingRecallDialog = true;
            }
            handler.removeCallbacks(timer);
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            NetworkUtils.releaseWakeLock();
            stateView.setText(R.string.call_ended);
        }
        // finish runs even when the call had already ended.
        finish();
    }
}
