/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

/** A failed call, with its status. */
public class ApiException extends Exception {
    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getResolution() != null ? "resolution required" : "failed"));
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
