/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.location;

/** A location request: priority a, interval b_3, fastest interval c (explicitly set when d). */
public final class LocationRequest {
    public int a = 102;
    public long b_3 = 3600000L;
    public long c = 600000L;
    public boolean d;

    /** Checks an interval. */
    public static void a(long millis) {
        if (millis < 0L) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
    }
}
