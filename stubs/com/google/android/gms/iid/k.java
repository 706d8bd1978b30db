/* Stand-in for Google Play services instance ids (a host service, not to be had here): tokens are minted on the device from a key pair kept per instance in SharedPreferences; nothing is sent anywhere. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** Store of tokens and per-subtype key pairs, in the app's SharedPreferences. */
public class k {
    private final SharedPreferences prefs;

    k(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public synchronized String a(String key) {
        return prefs.getString(key, null);
    }

    /** The stored token, or null. */
    public synchronized String a(String subtype, String authorizedEntity, String scope) {
        return prefs.getString(tokenKey(subtype, authorizedEntity, scope), null);
    }

    /** Stores a token with the app version and the time (seconds) it was made. */
    public synchronized void a(String subtype, String authorizedEntity, String scope, String token, String appVersion) {
        prefs.edit()
                .putString(tokenKey(subtype, authorizedEntity, scope), token)
                .putString("appVersion", appVersion)
                .putString("lastToken", Long.toString(System.currentTimeMillis() / 1000))
                .apply();
    }

    /** The subtype's key pair, made (RSA 2048) and stored the first time. */
    public synchronized l c(String subtype) {
        String pub = prefs.getString(subtype + "|P|", null);
        String priv = prefs.getString(subtype + "|K|", null);
        try {
            if (pub != null && priv != null) {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.URL_SAFE)));
                PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv, Base64.URL_SAFE)));
                return new l(new KeyPair(publicKey, privateKey), prefs.getLong(subtype + "|S|cre", 0L));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            long created = System.currentTimeMillis();
            prefs.edit()
                    .putString(subtype + "|P|", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP))
                    .putString(subtype + "|K|", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP))
                    .putLong(subtype + "|S|cre", created)
                    .apply();
            return new l(keyPair, created);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("instance key pair", e);
        }
    }

    /** Forgets every token and key pair (an instance reset). */
    public synchronized void b() {
        prefs.edit().clear().apply();
    }

    private static String tokenKey(String subtype, String authorizedEntity, String scope) {
        return subtype + "|T|" + authorizedEntity + "|" + scope;
    }
}
