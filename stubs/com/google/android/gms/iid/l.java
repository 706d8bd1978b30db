/* Stand-in for Google Play services instance ids (a host service, not to be had here): tokens are minted on the device from a key pair kept per instance in SharedPreferences; nothing is sent anywhere. */
package com.google.android.gms.iid;

import java.security.KeyPair;

/** A stored key pair a, made at time b (ms). */
public final class l {
    public final KeyPair a;
    public final long b;

    l(KeyPair keyPair, long created) {
        this.a = keyPair;
        this.b = created;
    }
}
