/*
 * Proxy for m that sends calls across a binder. The base class's a() starts a parcel with the
 * interface token, the callback binder is written after it, and transaction 1 is sent one-way so
 * no reply parcel is read.
 */
package com.google.android.gms.common.internal.a;

import android.os.IBinder;
import android.os.Parcel;

public final class n extends com.google.android.gms.internal.b.a_2 implements m {
    n(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.ICommonService");
    }

    @Override
    public final void a(k callback) {
        try {
            Parcel parcel = a();
            com.google.android.gms.internal.b.c.a(parcel, callback);
            try {
                // one-way call without reply
                a.transact(1, parcel, null, 1);
            } finally {
                // Recycled in finally so the pooled parcel is returned even when transact throws.
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets checked exceptions such as RemoteException leave a(k) without a
     * throws clause; the method always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
