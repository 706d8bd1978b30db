package com.sylerel.gamma.xmpp.chat;

import android.content.Context;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.xmpp.packets.InteractiveMessageIQ;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * One per connection. Sends presence changes made on the profile screen (through account and
 * connection()) and requests for interactive forms (workflows).
 */
public final class FormRequestManager {

    private static final Map<XMPPConnection, FormRequestManager> instances = new WeakHashMap<>();

    public Settings2 account;
    public GammaApplication application;
    private final Context context;
    private final WeakReference<XMPPConnection> connection;

    private FormRequestManager(Context context, XMPPConnection connection) {
        this.context = context;
        this.connection = new WeakReference<>(connection);
        application = GammaApplication.getInstance(context);
        account = GammaApplication.getPreferences(context);
    }

    public static synchronized FormRequestManager forConnection(Context context, XMPPConnection connection) {
        FormRequestManager manager = instances.get(connection);
        if (manager == null) {
            manager = new FormRequestManager(context, connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    /**
     * Null once the connection has been collected.
     */
    public XMPPConnection connection() {
        return connection.get();
    }

    /**
     * Asks the server for the form of a workflow contact; the form then arrives from that jid as a
     * chat message. The IQ takes the local part of the jid. Offline, or when sending fails, the
     * request is kept as a hidden "form_pending" chat row, which ChatManager.sendOfflineMessages
     * sends and deletes once connected.
     */
    public final void requestWorkflow(String jid, String formId) {
        InteractiveMessageIQ formIq = new InteractiveMessageIQ(jid.split("@")[0], formId);
        formIq.setType(IQ.Type.set);
        XMPPConnection conn = connection();
        if (conn != null && application.xmppConnection.isConnectedNow()) {
            try {
                conn.sendStanza(formIq);
                return;
            } catch (Exception ex) {
                Log.e("gamma.FormRequestManager", "request workflow failed: ", ex.fillInStackTrace());
            }
        }
        MessageStore messageStore = Database.getMessageStore(context);
        MessageItem request = new MessageItem();
        request.sender = jid;
        request.body = formId;
        request.contentType = "form_pending";
        request.packetId = formIq.getStanzaId();
        request.direction = 1;
        request.deliveryStatus = 0;
        request.sendStatus = 6;
        request.expiryMode = 0;
        request.expiryInterval = 0;
        request.expiryUnit = 0;
        request.expiryTimestamp = 0;
        request.sentTime = messageStore.nextTimestamp(jid);
        messageStore.saveOutgoing(request);
    }
}
