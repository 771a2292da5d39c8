// Stand-in for the Yandex Metrica analytics SDK (not served here): logs each event.
package com.yandex.metrica;

import android.util.Log;

import java.util.Map;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void reportEvent(String eventName) {
        reportEvent(eventName, null);
    }

    /**
     * This only writes a log line, and nothing is sent.
     */
    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "event " + eventName + (attributes == null ? "" : " " + attributes));
    }
}
