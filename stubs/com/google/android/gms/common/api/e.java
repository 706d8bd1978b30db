/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

/** An API bound to a client f. */
public class e {
    public final f f;

    public e(f client) {
        this.f = client;
    }
}
