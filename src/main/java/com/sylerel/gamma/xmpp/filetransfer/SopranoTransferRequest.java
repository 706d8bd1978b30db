package com.sylerel.gamma.xmpp.filetransfer;

import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;

import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * File transfer request used to extract data from an incoming stream initiation
 * request packet.
 */
public final class SopranoTransferRequest extends FileTransferRequest {

    /**
     * Creates a new file transfer request from a stream initiation file
     * transfer request packet.
     * @param manager the file transfer manager
     * @param request the stream initiation file transfer request packet.
     */
    public SopranoTransferRequest(FileTransferManager manager, FileTransferInitiation request) {
        super(manager, request);
    }

    /**
     * @return the encryption key
     */
    public final String getEncryptedKey() {
        return ((FileTransferInitiation)this.getStreamInitiation()).encryptedKey;
    }

    /**
     * @return the encryption key revision
     */
    public final String getKeyRevision() {
        return ((FileTransferInitiation)this.getStreamInitiation()).keyRevision;
    }

    /**
     * @return the expiration
     */
    public final Expiration getExpiration() {
        return ((FileTransferInitiation)this.getStreamInitiation()).expiration;
    }

    /**
     * @return the delay information
     */
    public final DelayInformation getDelayInfo() {
        return ((FileTransferInitiation)this.getStreamInitiation()).delay;
    }

    /**
     * @return the signature
     */
    public final EncryptionInfo getEncryptionInfo() {
        return ((FileTransferInitiation)this.getStreamInitiation()).signature;
    }

    /**
     * @return the thread id
     */
    public final String getThreadId() {
        return ((FileTransferInitiation)this.getStreamInitiation()).thread;
    }

    /**
     * @return the end time of the repeat alert, -1 for none
     */
    public final long getRepeatExpire() {
        return ((FileTransferInitiation)this.getStreamInitiation()).repeatExpire;
    }

    /**
     * @return a boolean indicating whether this transfer is encrypted or not
     */
    public final boolean isEncrypted() {
        return ((FileTransferInitiation)this.getStreamInitiation()).acknowledge == 1;
    }
}
