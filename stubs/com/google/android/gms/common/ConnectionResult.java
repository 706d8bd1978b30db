/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common;

import android.app.PendingIntent;

/** Result of a connection attempt: an error code and, when the user can fix it, a resolution. */
public final class ConnectionResult {
    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /** Whether there is a resolution to start. */
    public boolean hasResolution() {
        return errorCode != 0 && resolution != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
