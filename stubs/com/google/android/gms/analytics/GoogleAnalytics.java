/* Stand-in for Google Analytics (a host service, not rebuilt here): builds hits as the real one does and sends them nowhere (they are only logged). */
package com.google.android.gms.analytics;

import android.content.Context;

/** Entry point: one instance per app, trackers per property id. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
