/*
 * Checks the analytics reports by reading what each of the four clients logs under its own tag
 * through Robolectric's ShadowLog. network and operator set the connection and SIM operator seen
 * through the system services, and the tests then check the connection type, country and network
 * codes, and that the invitationSent and plain events reach every client.
 */
package chat.blackout.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Log tags searched by logged; each client must log every event.
     */
    private static final String[] CLIENTS = {"YandexMetrica", "AppEventsLogger", "MixpanelAPI", "FirebaseAnalytics"};

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void invitationSentGoesToAllFourWithNetworkAndOperator() {
        network(false, true);
        // The operator string splits into country code 310 and network code 260, which the regexes
        // below look for.
        operator("310260");
        Activity main = AppHost.startApp("analytics-" + System.nanoTime());
        main.findViewById(R.id.button_call).performClick();
        ShadowActivity.IntentForResult chooser;
        // Skips activities started for other requests until the one with request code 101, then
        // returns RESULT_OK for it, which makes the app report invitationSent.
        do {
            chooser = shadowOf(main).getNextStartedActivityForResult();
        } while (chooser.requestCode != 101);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        for (String client : CLIENTS) {
            String logged = logged(client, "invitationSent");
            assertNotNull(client, logged);
            assertTrue(logged, logged.matches(".*network\\W+3G.*"));
            assertTrue(logged, logged.matches(".*mcc\\W+310\\W.*"));
            assertTrue(logged, logged.matches(".*mnc\\W+260\\W.*"));
        }
    }

    @Test
    public void connectionTypeAndOperatorCodes() {
        AppHost.startApp("analytics-rules-" + System.nanoTime());
        network(false, false);
        // With neither network connected the type is empty.
        assertEquals("", Analytics.getConnectionType());
        network(true, false);
        assertEquals("WiFi", Analytics.getConnectionType());
        network(true, true);
        // Mobile wins when both are connected, because network makes the mobile network the active
        // one whenever it is connected.
        assertEquals("3G", Analytics.getConnectionType());

        operator("00101");
        // "00101" gives "001" and "01", which the app reports with leading zeros dropped.
        assertEquals("1", Analytics.getMobileCountryCode());
        assertEquals("1", Analytics.getMobileNetworkCode());
        operator("");
        // An empty operator string is reported as the text "null".
        assertEquals("null", Analytics.getMobileCountryCode());
        assertEquals("null", Analytics.getMobileNetworkCode());

        Analytics.reportEvent("probeEvent");
        for (String client : CLIENTS) {
            assertNotNull(client, logged(client, "probeEvent"));
        }
    }

    private static String logged(String tag, String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches the event name alone, with an optional "event " or "track " prefix and an
            // optional space-led suffix, so an event whose name only begins with the same letters
            // is not picked up.
            if (item.msg.matches("(event |track )?" + event + "( .*)?")) {
                return item.msg;
            }
        }
        return null;
    }

    private static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo w = info(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo m = info(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        // The active network is the mobile one when it is connected, else the Wi-Fi one, connected
        // or not.
        shadowOf(cm).setActiveNetworkInfo(mobile ? m : w);
    }

    private static NetworkInfo info(int type, boolean connected) {
        // The same flag sets both the detailed and the coarse state, so the two never disagree.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static void operator(String code) {
        shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(code);
    }
}
