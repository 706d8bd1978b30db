/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** Outcome of a call: code 0 is success, 6 means the user must act (resolution). */
public final class Status {
    public final int a;
    public final PendingIntent b;

    public Status(int code, PendingIntent resolution) {
        this.a = code;
        this.b = resolution;
    }
}
