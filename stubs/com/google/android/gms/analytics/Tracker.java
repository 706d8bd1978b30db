/* Stand-in for Google Analytics (a host service, not rebuilt here): builds hits as the real one does and sends them nowhere (they are only logged). */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Keeps the parameters set on it and adds them to every hit it sends. */
public class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    /** The hit goes nowhere: there is no analytics service here. */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(params);
        if (hit != null) {
            all.putAll(hit);
        }
        Log.d("Analytics", "hit not sent: " + all);
    }
}
