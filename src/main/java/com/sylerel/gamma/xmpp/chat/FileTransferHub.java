/*
 * Keeps one hub per connection, created through the synchronized getInstance, holding Smack's
 * FileTransferManager and FileTransferNegotiator for that connection. It registers a
 * FileTransferRequestHandler for "si" set IQs in the stream-initiation namespace, run
 * asynchronously, which passes incoming offers to fileTransferListeners.
 */
package com.sylerel.gamma.xmpp.chat;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;

import com.sylerel.gamma.xmpp.listener.IncomingFileListener;

public final class FileTransferHub extends Manager {

    private static final Map<XMPPConnection, FileTransferHub> instances = new WeakHashMap<>();

    /**
     * Copy-on-write, so listeners can be added or removed while the handler iterates.
     */
    public final List<IncomingFileListener> fileTransferListeners = new CopyOnWriteArrayList<>();
    FileTransferManager fileTransferManager;
    /**
     * Used by ChatManager.sendMediaFile to build outgoing transfers.
     */
    final FileTransferNegotiator negotiator;

    private FileTransferHub(XMPPConnection connection) {
        super(connection);
        fileTransferManager = FileTransferManager.getInstanceFor(connection);
        negotiator = FileTransferNegotiator.getInstanceFor(connection);

        connection.registerIQRequestHandler(new FileTransferRequestHandler(
                this, "si", "http://jabber.org/protocol/si",
                IQ.Type.set, IQRequestHandler.Mode.async));
    }

    public static synchronized FileTransferHub getInstance(XMPPConnection connection) {
        FileTransferHub hub = instances.get(connection);
        if (hub == null) {
            hub = new FileTransferHub(connection);
            instances.put(connection, hub);
        }
        return hub;
    }
}
