/*
 * Handles the "variables" node after sign-in. Each child is copied into default shared preferences
 * as a long under its own key, then a device id is chosen and registered. Finally the splash
 * timeout is cancelled and MainActivity is opened after one second. If the node is empty, nothing
 * happens and the timeout stays armed.
 */
package chat.blackout.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import chat.blackout.app.service.MyApplication;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


final class VariablesListener implements ValueEventListener {
    final SplashActivity activity;

    VariablesListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public final void onDataChange(DataSnapshot dataSnapshot) {
        Context context = activity.getBaseContext();
        if (dataSnapshot.getValue() != null) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (DataSnapshot elem : dataSnapshot.getChildren()) {
                // Every child must hold a whole number, since its value is cast to Long.
                editor.putLong(elem.getKey(), (Long) elem.getValue());
            }
            editor.apply();
            String deviceId = Settings.Secure.getString(
                    MyApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Null becomes an empty string so the isEmpty check below covers it.
            if (deviceId == null) {
                deviceId = "";
            }
            // Fallback order: ANDROID_ID unless it is empty or "0", then the telephony device id
            // if READ_PHONE_STATE is granted and that id is neither null nor "0". Otherwise no
            // device is registered and resetBalance sets the balance to 5.
            if (!deviceId.isEmpty() && !deviceId.equals("0")) {
                Log.wtf("ANDROID_ID", deviceId);
                activity.registerDevice(deviceId);
            } else {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null && telephonyManager.getDeviceId() != null
                            && !telephonyManager.getDeviceId().equals("0")) {
                        deviceId = telephonyManager.getDeviceId();
                        Log.wtf("IMAI", deviceId);
                        activity.registerDevice(deviceId);
                    } else {
                        SplashActivity.resetBalance();
                    }
                } else {
                    SplashActivity.resetBalance();
                }
            }

            // Cancelled before the next screen opens, so the timeout dialog cannot appear over it.
            activity.handler.removeCallbacks(activity.timeoutRunnable);
            new Handler().postDelayed(activity.openMainRunnable, 1000);
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {

    }
}
