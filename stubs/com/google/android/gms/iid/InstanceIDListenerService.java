/* Stand-in for Google Play services instance ids (a host service, not to be had here): tokens are minted on the device from a key pair kept per instance in SharedPreferences; nothing is sent anywhere. */
package com.google.android.gms.iid;

import android.content.Context;

/** Hears instance id resets. */
public class InstanceIDListenerService {
    /** A reset: every token and key pair is dropped, so the next request makes new ones. */
    public static void a(Context context, k store) {
        store.b();
    }
}
