/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/** A client bound to a service; no service is bound here, so getService() stays null. */
public abstract class GmsClient implements com.google.android.gms.common.api.Api.Client {
    private IInterface service;

    protected GmsClient(Context context, Looper looper, int id, ClientSettings settings,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks callback, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener listener) {
    }

    public abstract IInterface createServiceInterface(IBinder binder);

    public abstract String getStartServiceAction();

    public abstract String getServiceDescriptor();

    public final IInterface getService() {
        return service;
    }
}
