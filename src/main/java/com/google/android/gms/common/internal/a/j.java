/*
 * Connects to the common service through the GmsClient base class. The constructor passes the
 * fixed value 39 with the settings and callbacks to the base class. The start action and the
 * descriptor supply the strings the base class needs to bind. createServiceInterface turns the
 * binder it receives into an m, either the in-process object or an n proxy.
 */
package com.google.android.gms.common.internal.a;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class j extends com.google.android.gms.common.internal.GmsClient {
    public j(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks callback, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener listener) {
        super(context, looper, 39, settings, callback, listener);
    }

    @Override
    public final IInterface createServiceInterface(IBinder binder) {
        // With no binder there is nothing to wrap, so null is returned before any lookup.
        if (binder == null) {
            return null;
        }

        // You need to know the descriptor returned by the IInterface to query it.
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
        // queryLocalInterface returns an object only when the service lives in this process;
        // otherwise n wraps the binder and sends each call as a transaction.
        if (iInterface instanceof m)
            return (m) iInterface;
        else
            return new n(binder);
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.service.START";
    }

    @Override
    public final String getServiceDescriptor() {
        // This must match the string queried in createServiceInterface and the token n writes into
        // each parcel.
        return "com.google.android.gms.common.internal.service.ICommonService";
    }
}
