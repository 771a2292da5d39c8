/*
 * Gathers static helpers: a connectivity check, reversible URL-safe Base64 encoding for share
 * links, and one process-wide partial wake lock that TalkActivity takes when a call connects and
 * releases when it ends.
 */
package chat.blackout.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class NetworkUtils {
    private static final int LINK_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static PowerManager.WakeLock wakeLock;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Encodes a link payload: URL-safe Base64 of its UTF-8 bytes, without padding or line breaks,
     * so it fits after "blackout://" and in "?l=".
     */
    public static String encrypt(String text) {
        // Without padding, 3 bytes encode to 4 characters and 4 bytes to 6.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), LINK_FLAGS);
    }

    /**
     * Reverses encrypt; throws IllegalArgumentException on a malformed code.
     */
    public static String decrypt(String code) {
        return new String(Base64.decode(code, LINK_FLAGS), StandardCharsets.UTF_8);
    }

    /**
     * Keeps the CPU awake during a call.
     */
    public static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            // Using the application context keeps the static lock from holding on to an activity.
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "blackout:call");
        }
        // The isHeld checks keep acquire and release to one each, since a wake lock counts nested
        // acquires by default.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
