/* Stand-in for Google Play services instance ids (a host service, not to be had here): tokens are minted on the device from a key pair kept per instance in SharedPreferences; nothing is sent anywhere. */
package com.google.android.gms.iid;

import android.os.Bundle;

import java.io.IOException;

/** Reads the token out of a reply of i.a. */
public final class f {
    public static String a(Object reply) throws IOException {
        if (!(reply instanceof Bundle)) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        Bundle bundle = (Bundle) reply;
        String token = bundle.getString("registration_id");
        if (token != null) {
            return token;
        }
        String error = bundle.getString("error");
        throw new IOException(error != null ? error : "SERVICE_NOT_AVAILABLE");
    }
}
