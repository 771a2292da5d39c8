/*
 * Shows PinActivity when the app returns to the foreground, driven only by the activity lifecycle
 * callbacks. onActivityStopped records when the last started activity stops, and the next
 * onActivityStarted that finds no activity started compares the time away with
 * MyApplication.pinLockDelay. The static current points at the most recently constructed instance,
 * so disablePinCode reaches the registered lock without a reference to it. Each return clears the
 * skip flag and puts the delay back to its default, so both apply to one return only.
 */
package chat.blackout.app.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import chat.blackout.app.activities.PinActivity;
import chat.blackout.app.activities.SplashActivity;
import chat.blackout.app.service.MyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The PIN lock, registered by MyApplication: when the app comes back to the foreground after
 * more than MyApplication.pinLockDelay ms in the background, PinActivity is shown, unless
 * disablePinCode was called for that return. The cold start never asks.
 */
public class PinUtils implements Application.ActivityLifecycleCallbacks {
    public static final long DEFAULT_PIN_LOCK_DELAY = 0;

    private static PinUtils current;

    private final Set<Activity> started = new HashSet<>();
    private long backgroundSince = -1;
    private boolean disabled;

    public PinUtils() {
        current = this;
    }

    /**
     * Skips the PIN for the coming return to the foreground.
     */
    public static void disablePinCode(Activity activity) {
        // With no lock constructed yet there is no state to change, so the call does nothing.
        PinUtils lock = current;
        if (lock == null) return;
        // While the app is in front, a call from an activity still being created is in-app
        // navigation (the splash opening the main screen), not a return to skip.
        if (!lock.started.isEmpty() && !lock.started.contains(activity)) return;
        lock.disabled = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Computed before the add below, since the add makes the set non-empty; backgroundSince
        // stays -1 until a last activity stops, so the cold start never counts as a return.
        boolean returning = started.isEmpty() && backgroundSince >= 0;
        started.add(activity);
        if (!returning) return;

        // Example: stopped at elapsed 1000, started at 1500 with delay 0 gives 500 >= 0, so the
        // PIN is asked unless skipped or the activity is itself the PIN or splash screen.
        boolean ask = !disabled
                && SystemClock.elapsedRealtime() - backgroundSince >= MyApplication.pinLockDelay
                && !(activity instanceof PinActivity) && !(activity instanceof SplashActivity);
        // These resets happen whether or not the PIN is shown, so a skip or a longer delay never
        // carries over to a later return.
        backgroundSince = -1;
        disabled = false;
        MyApplication.pinLockDelay = DEFAULT_PIN_LOCK_DELAY;
        if (ask) {
            activity.startActivity(new Intent(activity, PinActivity.class));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        // A rotation stops and restarts the same activity; without the configuration check it
        // would start the background clock, and the restart would count as a return.
        if (started.isEmpty() && !activity.isChangingConfigurations()) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
