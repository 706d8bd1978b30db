/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.internal.a;

/** A call on a connected client. */
abstract class i {
    final com.google.android.gms.common.api.GoogleApiClient b;

    i(com.google.android.gms.common.api.GoogleApiClient apiClient) {
        this.b = apiClient;
    }

    public abstract void a(com.google.android.gms.common.api.Api.Client client);
}
