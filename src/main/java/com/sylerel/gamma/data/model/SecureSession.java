package com.sylerel.gamma.data.model;

import com.sylerel.gamma.crypto.CipherSuite;
import com.sylerel.gamma.crypto.DefaultCipherSuite;
import com.sylerel.gamma.crypto.HybridCrypto;

import java.security.PrivateKey;
import java.security.PublicKey;

public final class SecureSession {
    private PublicKey publicKey = null;
    public PrivateKey privateKey = null;
    public String token = null;
    public String salt = null;
    public String nonce = null;
    public int keySpec;
    public int keyRevision;
    public String encryptedPrivateKey = null;
    public String encodedPublicKey = null;

    /**
     * Type 2 selects HybridCrypto. Every other value, including the unset 0 of keySpec, falls
     * back to DefaultCipherSuite.
     */
    public static CipherSuite createCipher(int type) {
        switch (type) {
            case 2:
                return new HybridCrypto();
            default:
                return new DefaultCipherSuite();
        }
    }

    /**
     * Set keySpec before calling this, because the key is decoded with the suite chosen by its
     * current value.
     */
    public final void setEncodedPublicKey(String value) {
        this.encodedPublicKey = value;
        this.publicKey = createCipher(keySpec).decodePublicKey(this.encodedPublicKey);
    }
}
