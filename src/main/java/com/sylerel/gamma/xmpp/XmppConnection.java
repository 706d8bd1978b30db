package com.sylerel.gamma.xmpp;

import android.content.Context;

import com.sylerel.gamma.data.model.RosterSnapshot;
import com.sylerel.gamma.xmpp.chat.ChatManager;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.si.packet.StreamInitiation;

/**
 * The client's TCP connection. Smack's file transfer negotiator sends a plain stream initiation;
 * for a file queued by ChatManager (its description is the transfer id) the offer is rebuilt here
 * as a FileTransferInitiation carrying the encrypted keys, MIME type, thread, signature, location
 * and expiry recorded in ChatManager.pendingMedia.
 */
public final class XmppConnection extends XMPPTCPConnection {
    private final Context context;

    public XmppConnection(Context context, XMPPTCPConnectionConfiguration config) {
        super(config);
        this.context = context;
    }

    @Override
    public void sendStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
        if (stanza instanceof StreamInitiation && !(stanza instanceof FileTransferInitiation)
                && ((StreamInitiation) stanza).getType() == IQ.Type.set) {
            StreamInitiation offer = (StreamInitiation) stanza;
            String transferId = offer.getFile() != null ? offer.getFile().getDesc() : null;
            RosterSnapshot snapshot = transferId != null
                    ? ChatManager.getInstance(context, this).pendingMedia.get(transferId) : null;
            if (snapshot != null) {
                FileTransferInitiation initiation = FileTransferInitiation.parseStreamInitiation(offer,
                        snapshot.entries, snapshot.owner, snapshot.label);
                if (initiation != null) {
                    initiation.setType(IQ.Type.set);
                    initiation.setStanzaId(offer.getStanzaId());
                    initiation.setTo(offer.getTo());
                    initiation.setFrom(offer.getFrom());
                    initiation.signature = snapshot.capabilities;
                    initiation.location = snapshot.presence;
                    initiation.expiration = snapshot.subscription;
                    stanza = initiation;
                }
            }
        }
        super.sendStanza(stanza);
    }
}
