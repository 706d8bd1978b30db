/*
 * Turns an incoming stream-initiation set IQ into a SopranoTransferRequest and hands it to each
 * listener registered on the hub, in list order. Before that it selects the offer's key by the
 * local part of the recipient address. It returns null, so Smack sends no reply from here.
 */
package com.sylerel.gamma.xmpp.chat;

import java.util.Iterator;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

import com.sylerel.gamma.xmpp.listener.IncomingFileListener;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;
import com.sylerel.gamma.xmpp.filetransfer.SopranoTransferRequest;

final class FileTransferRequestHandler extends AbstractIqRequestHandler {
    final FileTransferHub hub;

    FileTransferRequestHandler(FileTransferHub hub, String name, String namespace, IQ.Type type, IQRequestHandler.Mode mode) {
        super(name, namespace, type, mode);
        this.hub = hub;
    }

    @Override
    public final IQ handleIQRequest(IQ iq) {
        FileTransferInitiation packet = (FileTransferInitiation) iq;
        // The offer is addressed to this user's full JID, whose local part names its key.
        if (iq.getTo() != null) {
            // Example: "user@host/soprano" selects the key for "user"; with no recipient address
            // no key is selected.
            packet.selectKey(iq.getTo().toString().split("@")[0]);
        }
        SopranoTransferRequest transferRequest = new SopranoTransferRequest(hub.fileTransferManager, packet);

        Iterator<IncomingFileListener> listeners = hub.fileTransferListeners.iterator();
        while (listeners.hasNext()) {
            IncomingFileListener listener = listeners.next();
            listener.fileTransferRequest(transferRequest);
        }

        return null;
    }
}
