/*
 * Runs the app under Robolectric for the tests, standing in for the phone. startApp prepares the
 * device id, permissions and the shared API server, then launches the launcher activity. follow
 * drives the main looper in 50 ms steps and launches each activity the app asks for. launch
 * records each controller so that controller can find it and reset can close them all in reverse
 * order. The static lists carry state across tests, so every test's tearDown must call reset.
 */
package chat.blackout.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.provider.Settings;

import chat.blackout.app.utils.NetworkUtils;

import apiserver.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that a phone does for the app: the device id, granted permissions, the
 * API server on this machine, and starting each activity the app asks for.
 */
public final class AppHost {
    public static ApiServer server;
    /** Every intent the app asked to start, in order (choosers included). */
    public static final List<Intent> started = new ArrayList<>();
    /** The activities started so far, to be closed by reset(). */
    public static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    private AppHost() {
    }

    public static void startServer() {
        if (server == null) {
            // The server is started once and kept for the whole JVM; later calls only set the
            // property again.
            server = ApiServer.start(0);
        }
        // Set on every call because a test can point the property at another server and call this
        // to restore it.
        System.setProperty("blackout.api.url", server.getUrl());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app from the launcher and runs it until the main screen shows. */
    public static Activity startApp(String deviceId) {
        startServer();
        // The device id is set before launch, so the app reads it on its first screen.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // Launching may pass through other screens, such as the splash, before the main one.
        return follow("chat.blackout.app.activities.MainActivity", 10000);
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) {
        try {
            // The component's class must be an Activity subclass, or asSubclass throws.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controllers.add(controller);
            // setup takes the activity through create, start and resume, so it is visible before
            // launch returns.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper (and lets background threads work) for up to ms of looper time,
     * starting every activity the app asks for, until one of the named class starts.
     */
    public static Activity follow(String className, long ms) {
        // With ms 0 the loop runs once: it launches what is already queued, then runs 50 ms. A
        // null className never matches, so follow(null, ms) runs the whole time and returns null.
        for (long t = 0; t <= ms; t += 50) {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                started.add(next);
                // Intents with no component, such as choosers, are recorded but not launched.
                if (next.getComponent() != null) {
                    Activity activity = launch(next);
                    if (activity.getClass().getName().equals(className)) {
                        return activity;
                    }
                }
            }
            run(50);
        }
        if (className == null) {
            return null;
        }
        throw new AssertionError(className + " did not start");
    }

    /** Runs the main looper for ms of looper time, giving background threads real time too. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Each 10 ms step of looper time gets 2 ms of real time, so run(50) gives
                // background threads about 10 ms.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A link as the web page hands it to the app: blackout://<encoded payload>. */
    public static Intent link(String payload) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("blackout://" + NetworkUtils.encrypt(payload)));
        // The class is set explicitly, so launch can resolve the intent without intent filters.
        intent.setClassName(app(), "chat.blackout.app.activities.MainActivity");
        return intent;
    }

    /** The controller of a started activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Compared by identity, so only the very instance that launch returned matches.
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started: " + activity);
    }

    /** Closes every activity started, so none stays subscribed to EventBus, and forgets the intents. */
    public static void reset() {
        // Newest first, so an activity is closed before the one that started it; the list is
        // cleared afterwards, so its order does not matter later.
        Collections.reverse(controllers);
        for (ActivityController<? extends Activity> controller : controllers) {
            // Activities a test already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
        started.clear();
    }
}
