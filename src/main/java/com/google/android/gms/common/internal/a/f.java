/*
 * Runs a call on a connected j client by casting its service to m and passing it a new g built
 * from this instance.
 */
package com.google.android.gms.common.internal.a;

final class f extends i {
    f(com.google.android.gms.common.api.GoogleApiClient apiClient) {
        super(apiClient);
    }

    @Override
    public final void a(com.google.android.gms.common.api.Api.Client client) {
        ((m)((j) client).getService()).a(new g(this));
    }
}
