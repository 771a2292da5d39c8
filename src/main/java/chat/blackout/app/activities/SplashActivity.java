/*
 * Entry screen that asks for audio and phone-state permissions, then signs in anonymously to
 * Firebase under a 5 second timeout. Success leads through AuthListener to VariablesListener,
 * which stores the server variables, registers the device and opens MainActivity. A first timeout
 * retries the sign-in once, and a second shows an error dialog with repeat and close buttons. The
 * device's gas count is mirrored from the database node "gas_count/<id>" into the "balance"
 * preference.
 */
package chat.blackout.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import chat.blackout.app.R;
import chat.blackout.app.service.MyApplication;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set after the first timeout and never reset, so only that first timeout retries without
     * asking.
     */
    boolean retried = false;
    Handler handler = new Handler();

    /**
     * Each sign-in attempt posts this 5 seconds ahead. VariablesListener removes it once data
     * arrives, so it only runs when sign-in or the first read is too slow.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            // First expiry: re-post itself and retry sign-in from a signed-out state.
            if (!retried) {
                handler.postDelayed(timeoutRunnable, 5000);
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.signOut();
                auth.signInAnonymously().addOnCompleteListener(SplashActivity.this, new AuthListener(SplashActivity.this));
                retried = true;
            } else {
                // Second expiry: drop any pending copy and show a dialog that cannot be cancelled,
                // so the user must pick repeat or close.
                handler.removeCallbacks(timeoutRunnable);
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.theme_popupdialog_style);
                builder.setTitle(R.string.error)
                        .setMessage(R.string.failed_establish_secure_connection)
                        .setCancelable(false)
                        .setPositiveButton(R.string.repeat_connection, new RetryListener(SplashActivity.this))
                        .setNegativeButton(R.string.close_application, new CloseAppListener(SplashActivity.this));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    Runnable openMainRunnable = new Runnable() {
        @Override
        public final void run() {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            // Finishing removes the splash screen from the back stack.
            finish();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MultiplePermissionsListener dialogMultiplePermissionsListener =
                new MultiplePermissionsListener() {
                    @Override
                    public final void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Sign-in goes ahead even when some permissions are denied; only a toast
                        // reports it.
                        if (!report.areAllPermissionsGranted()) {
                            Toast.makeText(SplashActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                        }
                        handler.postDelayed(timeoutRunnable, 5000);
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        // Signing out first makes each attempt a new anonymous sign-in rather than
                        // reusing the current user.
                        auth.signOut();
                        auth.signInAnonymously().addOnCompleteListener(SplashActivity.this, new AuthListener(SplashActivity.this));
                    }

                    @Override
                    public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                         PermissionToken token) {
                        // Continues the request without showing a rationale.
                        token.continuePermissionRequest();
                    }
                };

        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
                .withListener(dialogMultiplePermissionsListener)
                .check();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from firing, and showing its dialog, after the activity is gone.
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    /**
     * Used when no device id can be found: sets both the default and the current balance to 5,
     * written asynchronously with apply.
     */
    static void resetBalance() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        editor.putLong("default_balance", 5);
        editor.putLong("balance", 5);
        editor.apply();
    }

    void registerDevice(final String deviceId) {
        // The listener stays attached, so every later change to this node updates the balance
        // again.
        FirebaseDatabase.getInstance().getReference().child("gas_count").child(deviceId).addValueEventListener(new ValueEventListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public final void onDataChange(DataSnapshot dataSnapshot) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                // A missing node is created with default_balance, falling back to 5. An existing
                // value is cast to Long and copied into balance, so it must be a whole number.
                if (dataSnapshot.getValue() == null) {
                    FirebaseDatabase.getInstance().getReference().child("gas_count").child(deviceId)
                            .setValue(preferences.getLong("default_balance", 5));
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("balance", (Long) dataSnapshot.getValue());
                    editor.apply();
                }
                // The id is saved on every change, whether the node existed or not.
                preferences.edit().putString("DEVICE_ID", deviceId).apply();
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
