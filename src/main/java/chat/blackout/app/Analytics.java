/*
 * Static helpers that send a named event to four analytics clients at once and read the device's
 * connection type and mobile network codes. Every method uses the application's shared clients and
 * context from MyApplication, so those must be set up before any call.
 */
package chat.blackout.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import chat.blackout.app.service.MyApplication;

import com.yandex.metrica.YandexMetrica;

public final class Analytics {

    public static void reportInvitationReceived() {
        // The bundle carries no parameters; it is passed empty to the last client.
        Bundle bundle = new Bundle();

        //yandex
        YandexMetrica.reportEvent("invitationChatReceived");
        MyApplication.facebookLogger.logEvent("invitationChatReceived", null);
        MyApplication.mixpanelApi.track("invitationChatReceived");

        MyApplication.firebaseAnalytics.logEvent("invitationChatReceived", bundle);

    }

    public static void reportEvent(String event) {
        Bundle bundle = new Bundle();

        //yandex
        YandexMetrica.reportEvent(event);
        MyApplication.facebookLogger.logEvent(event, null);
        MyApplication.mixpanelApi.track(event);

        MyApplication.firebaseAnalytics.logEvent(event, bundle);

    }

    public static String getConnectionType() {

        // Returns "" when neither network is connected. Mobile is checked second, so when both
        // WiFi and mobile are connected the result is "3G".
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        String type = "";
        //WIFI
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected())
            type = "WiFi";

        //2G/3G
        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected())
            type = "3G";

        return type;
    }

    public static String getMobileCountryCode() {
        TelephonyManager tel = (TelephonyManager) MyApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = tel.getNetworkOperator();

        if (!TextUtils.isEmpty(networkOperator)) {
            // The operator string starts with the three-digit country code. Parsing it to an int
            // and back drops leading zeros, and "null" is a literal string, not a null reference.
            return Integer.toString(Integer.parseInt(networkOperator.substring(0, 3)));
        }

        return "null";

    }

    public static String getMobileNetworkCode() {
        TelephonyManager tel = (TelephonyManager) MyApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = tel.getNetworkOperator();

        if (!TextUtils.isEmpty(networkOperator)) {
            // Everything after the first three digits is the network code; "310026" gives "26"
            // after parsing removes the leading zero.
            return Integer.toString(Integer.parseInt(networkOperator.substring(3)));
        }

        return "null";

    }
}
