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
    public String sessionId = null;
    public String nonce = null;
    public int cipherType;
    public int keySize;
    public String localId = null;
    public String peerId = null;

    /**
     * Type 2 selects HybridCrypto. Every other value, including the unset 0 of cipherType, falls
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
     * Set cipherType before calling this, because the key is decoded with the suite chosen by its
     * current value.
     */
    public final void setPeerId(String value) {
        this.peerId = value;
        this.publicKey = createCipher(cipherType).decodePublicKey(this.peerId);
    }
}
