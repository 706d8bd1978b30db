/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

/** An API. */
public class Api {
    /** A client of an API. */
    public interface Client {
    }
}
