/* Stand-in for Google Play services instance ids (a host service, not to be had here): tokens are minted on the device from a key pair kept per instance in SharedPreferences; nothing is sent anywhere. */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

/**
 * Token source. A real instance id asks the host service; here the token is made on the device:
 * "<instance id>:<signature>", the instance id being derived from the public key hash and the
 * signature (SHA256withRSA, deterministic) covering the app, sender, scope and subtype.
 */
public class i {
    private final Context context;

    i(Context context) {
        this.context = context;
    }

    /** The reply: "registration_id" holds the token, or "error" the reason. */
    public Object a(Bundle request, KeyPair keyPair) throws IOException {
        Bundle reply = new Bundle();
        String sender = request.getString("sender");
        if (sender == null || sender.isEmpty()) {
            reply.putString("error", "INVALID_SENDER");
            return reply;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            String data = context.getPackageName() + "|" + sender + "|" + request.getString("scope") + "|" + request.getString("subtype");
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            reply.putString("registration_id", id(keyPair) + ":" + base64(signature.sign()));
        } catch (GeneralSecurityException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
        return reply;
    }

    /** The instance id: 8 bytes of the SHA-1 of the public key, first nibble set to 7, URL-safe Base64. */
    static String id(KeyPair keyPair) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA1").digest(keyPair.getPublic().getEncoded());
        digest[0] = (byte) (0x70 + (digest[0] & 0x0F));
        byte[] head = new byte[8];
        System.arraycopy(digest, 0, head, 0, 8);
        return base64(head);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
