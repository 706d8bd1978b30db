/*
 * Exposes Smack's in-band bytestream negotiator through a constructor that this package can call
 * with a connection.
 */
package com.sylerel.gamma.xmpp.filetransfer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.IBBTransferNegotiator;

public final class IbbStreamNegotiator extends IBBTransferNegotiator {
    protected IbbStreamNegotiator(XMPPConnection connection) {
        super(connection);
    }
}
