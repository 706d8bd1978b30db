/*
 * Base class for binder proxies that holds the remote binder and the interface descriptor. a()
 * gets a parcel that starts with the descriptor token. a(Parcel) sends transaction 2 and returns
 * the reply after readException rethrows any remote failure. a(int, Parcel) sends the given code
 * and drops the reply. Both sending methods recycle the data parcel they receive.
 */
package com.google.android.gms.internal.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {
    protected final IBinder a;
    private final String b;

    protected a_2(IBinder iBinder, String descriptor) {
        this.a = iBinder;
        this.b = descriptor;
    }

    protected final Parcel a() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        return data;
    }

    protected final Parcel a(Parcel data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.a.transact(2, data, parcel, 0);
            parcel.readException();
        } catch (RuntimeException e) {
            // On failure the reply is recycled here; on success it is returned, and the caller
            // must recycle it.
            parcel.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return parcel;
    }

    protected final void a(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // The data parcel is recycled here, so callers must not use it again after the call.
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }
}
