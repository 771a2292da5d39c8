// Stand-in for the Mixpanel analytics SDK (not served here): logs each tracked event.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> INSTANCES = new ConcurrentHashMap<>();

    private MixpanelAPI() {
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        return INSTANCES.computeIfAbsent(String.valueOf(token), t -> new MixpanelAPI());
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    /**
     * This only writes a log line: no event is queued or sent, as the Mixpanel SDK would do.
     */
    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "track " + eventName + " " + (properties == null ? "{}" : properties.toString()));
    }
}
