/*
 * Tests the app's calls to the HTTP API that AppHost.server serves. The first test starts the app
 * and polls the server's tokens map until the user identifier arrives with the Firebase push
 * token. The second runs TimestampFetchTask and catches the TimestampEvent it posts on the default
 * EventBus. Against the running server the value must fall between clock readings taken before and
 * after. With "blackout.api.url" pointed at an unreachable port the task reports "0".
 */
package chat.blackout.app;

import chat.blackout.app.activities.MainActivity;
import chat.blackout.app.events.TimestampEvent;
import chat.blackout.app.tasks.TimestampFetchTask;

import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void startSendsUserIdAndPushToken() {
        AppHost.startApp("api-" + System.nanoTime());
        String user = MainActivity.userIdentifier;
        // Polls up to 50 times at 100 ms, or 5 s of looper time, and stops early once the token
        // arrives.
        for (int t = 0; t < 50 && !AppHost.server.tokens.containsKey(user); t++) {
            AppHost.run(100);
        }
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppHost.server.tokens.get(user));
    }

    @Test
    public void timestampFromServerOrZeroWhenUnreachable() {
        AppHost.startServer();
        long before = System.currentTimeMillis();
        long fetched = Long.parseLong(fetchTimestamp());
        assertTrue(fetched >= before && fetched <= System.currentTimeMillis());

        // Nothing listens on port 1 of loopback; finally restores the server URL so later tests
        // reach it.
        System.setProperty("blackout.api.url", "http://127.0.0.1:1/api/main");
        try {
            assertEquals("0", fetchTimestamp());
        } finally {
            System.setProperty("blackout.api.url", AppHost.server.getUrl());
        }
    }

    private static String fetchTimestamp() {
        Receiver receiver = new Receiver();
        // The receiver registers before the task runs so the event cannot be missed, and finally
        // always unregisters it.
        EventBus.getDefault().register(receiver);
        try {
            new TimestampFetchTask().execute();
            for (int t = 0; t < 50 && receiver.timestamp == null; t++) {
                AppHost.run(100);
            }
            assertNotNull("no TimestampEvent", receiver.timestamp);
            return receiver.timestamp;
        } finally {
            EventBus.getDefault().unregister(receiver);
        }
    }

    public static class Receiver {
        /**
         * volatile makes a write from a delivering thread other than the test thread visible to
         * the polling loop.
         */
        volatile String timestamp;

        @Subscribe
        public void onTimestamp(TimestampEvent event) {
            timestamp = event.timestamp;
        }
    }
}
