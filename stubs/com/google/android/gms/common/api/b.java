/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

/** A failed call; a() is the status code. */
public class b extends Exception {
    protected final Status status;

    public b(Status status) {
        super(status.a + ": " + (status.b != null ? "resolution required" : "failed"));
        this.status = status;
    }

    public int a() {
        return status.a;
    }
}
