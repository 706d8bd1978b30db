/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common;

import android.app.PendingIntent;

/** Result of a connection attempt: error code b_3 and, when the user can fix it, resolution c. */
public final class ConnectionResult {
    public final int b_3;
    public final PendingIntent c;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.b_3 = errorCode;
        this.c = resolution;
    }

    /** Whether there is a resolution to start. */
    public boolean a() {
        return b_3 != 0 && c != null;
    }
}
