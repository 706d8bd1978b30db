/*
 * Pairs a raw byte array with the MIME type that describes it.
 */
package com.sylerel.gamma.data.model;

public final class EncryptedBlob {
    public byte[] data = null;
    public String mimeType = null;
}
