/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

/** An API bound to a client. */
public class GoogleApi {
    private final GoogleApiClient client;

    public GoogleApi(GoogleApiClient client) {
        this.client = client;
    }

    public GoogleApiClient asGoogleApiClient() {
        return client;
    }
}
