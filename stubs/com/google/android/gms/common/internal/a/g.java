/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.internal.a;

import android.os.IBinder;

/** Callback of an i call. */
final class g implements k {
    private final f a;

    g(f call) {
        this.a = call;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
