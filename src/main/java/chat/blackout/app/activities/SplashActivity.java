package chat.blackout.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.c;
import android.widget.Toast;

import chat.blackout.app.R;
import chat.blackout.app.service.MyApplication;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.f;
import com.google.firebase.database.o;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SplashActivity extends c {
    boolean retried = false;
    Handler handler = new Handler();

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!retried) {
                handler.postDelayed(timeoutRunnable, 5000);
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.b();
                auth.a().a(SplashActivity.this, new AuthListener(SplashActivity.this));
                retried = true;
            } else {
                handler.removeCallbacks(timeoutRunnable);
                android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(SplashActivity.this, R.style.theme_popupdialog_style);
                builder.a(R.string.error)
                        .b(R.string.failed_establish_secure_connection)
                        .a(false)
                        .a(R.string.repeat_connection, new RetryListener(SplashActivity.this))
                        .b(R.string.close_application, new CloseAppListener(SplashActivity.this));
                android.support.v7.app.b_2 dialog = builder.a();
                dialog.show();
            }
        }
    };

    Runnable openMainRunnable = new Runnable() {
        @Override
        public final void run() {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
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
                        if (!report.areAllPermissionsGranted()) {
                            Toast.makeText(SplashActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                        }
                        handler.postDelayed(timeoutRunnable, 5000);
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        auth.b();
                        auth.a().a(SplashActivity.this, new AuthListener(SplashActivity.this));
                    }

                    @Override
                    public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                         PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                };

        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
                .withListener(dialogMultiplePermissionsListener)
                .check();
    }

    static void resetBalance() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        editor.putLong("default_balance", 5);
        editor.putLong("balance", 5);
        editor.apply();
    }

    void registerDevice(final String deviceId) {
        f.a().b().a("gas_count").a(deviceId).a(new o() {
            @Override
            @SuppressLint("ApplySharedPref")
            public final void onDataChange(com.google.firebase.database.b_2 dataSnapshot) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                if (dataSnapshot.b() == null) {
                    f.a().b().a("gas_count").a(deviceId)
                            .a(preferences.getLong("default_balance", 5));
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("balance", (Long) dataSnapshot.b());
                    editor.apply();
                }
                preferences.edit().putString("DEVICE_ID", deviceId).apply();
            }

            @Override
            public final void onCancelled(com.google.firebase.database.c databaseError) {

            }
        });
    }
}
