/*
 * Runs one XMPP client session on Smack, from the first connect to a fully set-up login. The
 * constructor registers parsers for standard and app-specific IQ and extension elements. connect()
 * starts a ConnectTask on a thread pool, which builds a TCP connection from Settings2, connects,
 * fetches an encrypted password through an AuthPacket, logs in and then calls onAuthenticated().
 * onAuthenticated() wires stanza listeners and IQ handlers, then sends presence, the push token,
 * queued IQs, offline messages and, when needed, the public key. connectionState is the shared
 * guard: setConnectionState broadcasts every change, and RECONNECT_DELAYED turns into a retry 10 s
 * later through connectAfter, reconnectLater and retryConnect.
 */
package com.sylerel.gamma.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.model.SecureSession;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.util.NetworkUtils;
import com.sylerel.gamma.util.VersionUtils;
import com.sylerel.gamma.xmpp.chat.AlarmPingManager;
import com.sylerel.gamma.xmpp.chat.ChatManager;
import com.sylerel.gamma.xmpp.chat.FileTransferHub;
import com.sylerel.gamma.xmpp.chat.FormRequestManager;
import com.sylerel.gamma.xmpp.chat.StreamManagementRegistry;
import com.sylerel.gamma.xmpp.chat.VCardSyncManager;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;
import com.sylerel.gamma.xmpp.extension.ReceiptExtension;
import com.sylerel.gamma.xmpp.extension.RemoteWipeExtension;
import com.sylerel.gamma.xmpp.extension.RepeatAlert;
import com.sylerel.gamma.xmpp.extension.VCardUpdateElement;
import com.sylerel.gamma.xmpp.listener.ConnectionStateListener;
import com.sylerel.gamma.xmpp.listener.IncomingFileListener;
import com.sylerel.gamma.xmpp.listener.MessageListener;
import com.sylerel.gamma.xmpp.listener.PingFailedHandler;
import com.sylerel.gamma.xmpp.listener.ReceiptListener;
import com.sylerel.gamma.xmpp.listener.RosterChangeListener;
import com.sylerel.gamma.xmpp.packets.AuthPacket;
import com.sylerel.gamma.xmpp.packets.FeaturesPacket;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;
import com.sylerel.gamma.xmpp.packets.KeyPacket;
import com.sylerel.gamma.xmpp.packets.LockUserPacket;
import com.sylerel.gamma.xmpp.packets.MeetingPacket;
import com.sylerel.gamma.xmpp.packets.PasscodePolicyIQ;
import com.sylerel.gamma.xmpp.packets.PinPolicyPacket;
import com.sylerel.gamma.xmpp.packets.PushTokenPacket;
import com.sylerel.gamma.xmpp.packets.RedirectPacket;
import com.sylerel.gamma.xmpp.packets.VCardPacket;
import com.sylerel.gamma.xmpp.roster.RosterUtils;
import com.sylerel.gamma_telstra.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bytestreams.ibb.provider.CloseIQProvider;
import org.jivesoftware.smackx.bytestreams.ibb.provider.DataPacketProvider;
import org.jivesoftware.smackx.bytestreams.ibb.provider.OpenIQProvider;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.caps.provider.CapsExtensionProvider;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.delay.provider.LegacyDelayInformationProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.iqversion.provider.VersionProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.provider.PingProvider;

public final class XMPPClient {
    private static final String LOG_TAG = "gamma.XMPPClient";

    /**
     * Assigning this field directly skips the broadcast, the notification update and the
     * RECONNECT_DELAYED retry that setConnectionState performs. connect() treats CONNECTING,
     * ONLINE and DISCONNECTING as busy.
     */
    public ConnectionState connectionState = ConnectionState.OFFLINE;
    /**
     * Stays null until the first ConnectTask runs with a non-null xmppDomain, and is replaced by a
     * new object on each such run, so the public managers below belong to whichever connection was
     * built last.
     */
    public XmppConnection connection;
    public KeyManager keyManager;
    public Settings2 settings;
    public Context context;
    public Roster roster;
    public FileTransferHub fileTransferHub;
    public VCardSyncManager vCardManager;
    public FormRequestManager presenceManager;
    public ChatManager chatManager;
    /**
     * -1 until disconnect() first runs, then the epoch milliseconds of the latest disconnect()
     * call; drops seen only by listeners do not update it.
     */
    public long lastDisconnectTime = -1;
    GammaApplication application;
    ConnectionStateListener connectionListener;
    RosterChangeListener rosterListener;
    CarbonManager carbonManager;
    /**
     * Latest attempt; connect() and connectAfter cancel it with interruption before starting or
     * scheduling another one.
     */
    private ConnectTask connectTask;
    /**
     * Each listener and handler instance is kept so that the next onAuthenticated can unregister
     * it before adding a replacement, leaving one of each on a connection that logs in again.
     */
    private RedirectPacket.RedirectListener redirectListener;
    private MessageListener messageListener;
    private ReceiptListener deliveryListener;
    private IncomingFileListener fileTransferListener;
    private PingFailedHandler pingFailedHandler;
    private MeetingPacket.MeetingStanzaListener meetingListener;
    private PasscodePolicyIQ.PasscodePolicyRequestHandler customisationHandler;
    private MeetingPacket.MeetingIqHandler meetingHandler;
    private PinPolicyPacket.PinPolicyHandler pinPolicyHandler;
    private LockUserPacket.LockUserHandler lockUnlockHandler;

    private FeaturesPacket.FeaturesHandler licenceHandler;

    private RosterStore rosterStore;
    private MessageStore messageStore;
    private KeyManagementStore keyStore;

    /**
     * Smack's ProviderManager is static, so these registrations apply to every connection in the
     * process and are repeated whenever another XMPPClient is built.
     */
    public XMPPClient(Context context) {
        this.context = context;
        application = GammaApplication.getInstance(context);
        this.settings = GammaApplication.getPreferences(context);
        // Captures the KeyManager reference once; ConnectTask and onAuthenticated use this copy
        // for unlocking, decryption and key reloads.
        this.keyManager = application.keyManager;

        rosterStore = Database.getRosterStore(context);
        messageStore = Database.getMessageStore(context);
        keyStore = Database.getKeyDao(context);

        // ConnectTask waits with StanzaTypeFilter(AuthPacket.class), which can match only if the
        // server's auth answer is parsed into an AuthPacket by this provider.
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/auth", new AuthPacket.AuthProvider());

        // The built-in vCard parser is removed first so that replies come back as VCardPacket.
        ProviderManager.removeIQProvider("vCard", "vcard-temp");
        ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardPacket.VCardProvider());

        // Same pattern for stream initiation, so file transfer offers are parsed as
        // FileTransferInitiation.
        ProviderManager.removeIQProvider("si", "http://jabber.org/protocol/si");
        ProviderManager.addIQProvider("si", "http://jabber.org/protocol/si", new FileTransferInitiation.InitiationParser());

        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());

        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());

        ProviderManager.addIQProvider("query", "jabber:iq:version", new VersionProvider());

        ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());

        // In-band bytestream elements; onAuthenticated sets FileTransferNegotiator.IBB_ONLY, so
        // transfers are negotiated over these rather than SOCKS5.
        ProviderManager.addIQProvider("open", "http://jabber.org/protocol/ibb", new OpenIQProvider());
        ProviderManager.addIQProvider("close", "http://jabber.org/protocol/ibb", new CloseIQProvider());
        ProviderManager.addIQProvider("data", "http://jabber.org/protocol/ibb", new DataPacketProvider.IQProvider());

        // Lets RedirectListener, which filters on the RedirectPacket class, receive parsed
        // redirect queries.
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/redirect", new RedirectPacket.RedirectProvider());

        //Licence Provider
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/licence", new FeaturesPacket.FeaturesProvider());

        //meetings provider
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/meetings", new MeetingPacket.MeetingProvider());

        //pin policy provider
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/pin-policy", new PinPolicyPacket.PinPolicyProvider());

        //customisation provider
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/user-customisation", new PasscodePolicyIQ.PasscodePolicyProvider());

        //lock unlock provider
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/lock-unlock-user", new LockUserPacket.LockUserProvider());

        // Stream management elements; ConnectTask enables stream management and resumption on each
        // connection it builds.
        StreamManagementRegistry.registerProvider("sm");
        StreamManagementRegistry.registerProvider("r");
        StreamManagementRegistry.registerProvider("a");
        StreamManagementRegistry.registerProvider("enabled");
        StreamManagementRegistry.registerProvider("resumed");
        StreamManagementRegistry.registerProvider("failed");

        // Both the current and the legacy delay element are parsed, so either form of timestamp on
        // delayed messages is available.
        ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInformationProvider());
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new LegacyDelayInformationProvider());

        ProviderManager.addExtensionProvider("data", "http://jabber.org/protocol/ibb", new DataPacketProvider.PacketExtensionProvider());

        ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
        // The sent and received carbon wrappers share one provider type, one instance for each.
        ProviderManager.addExtensionProvider("sent", "urn:xmpp:carbons:2", new CarbonManagerProvider());
        ProviderManager.addExtensionProvider("received", "urn:xmpp:carbons:2", new CarbonManagerProvider());

        ProviderManager.addExtensionProvider("c", "http://jabber.org/protocol/caps", new CapsExtensionProvider());

        ProviderManager.addExtensionProvider("receipt", "http://sylerel.com/xmpp/receipts", new ReceiptExtension.ReceiptProvider());

        ProviderManager.addExtensionProvider("expires", "http://sylerel.com/xmpp/expiry", new Expiration.ExpirationParser());

        ProviderManager.addExtensionProvider("wipe", "http://sylerel.com/xmpp/remote-wipe", new RemoteWipeExtension.RemoteWipeProvider());

        ProviderManager.addExtensionProvider("location", "http://sylerel.com/xmpp/geolocation", new GeolocationExtension.GeolocationProvider());

        ProviderManager.addExtensionProvider("x", "vcard-temp:x:update", new VCardUpdateElement.VCardUpdateProvider());

        ProviderManager.addExtensionProvider("repeat-alert", "http://sylerel.com/xmpp/repeat-alert", new RepeatAlert.RepeatAlertProvider());

        // A static default, so every connection advertises this identity in service discovery
        // replies.
        ServiceDiscoveryManager.setDefaultIdentity(new DiscoverInfo.Identity("client", "GAMMA", "phone"));
        // The interval is in seconds: the server is pinged every 30 s.
        PingManager.setDefaultPingInterval(30);
    }

    /**
     * Callback for the asynchronous carbons request in onAuthenticated; failures are only logged.
     */
    private static void logCarbonError(Exception ex) {
        Log.e(LOG_TAG, "enable carbon error: " + ex.getMessage());
    }

    /**
     * Keeps the token and the app version code in memory and in SharedPreferences, then sends it
     * if a connection object exists. onAuthenticated compares the stored version with the running
     * one, so an upgrade leads to a fresh token. Any exception, including a send on a dropped
     * connection, is logged and not rethrown; the token stays saved either way.
     */
    private void sendPushToken(String token) {

        try {
            Log.e(LOG_TAG, "GCM NEW TOKEN received");
            //save locally
            int version = VersionUtils.getVersionCode(context);
            // The in-memory fields are set first, so an onAuthenticated in this process sees the
            // new token without rereading preferences.
            settings.pushToken = token;
            settings.pushVersion = version;

            SharedPreferences.Editor prefs = settings.sharedPreferences.edit();
            prefs.putString("gpid", token);
            prefs.putInt("push_version", version);
            prefs.apply();

            // The connection may exist but be disconnected; sendStanza then throws into the catch
            // below.
            if (connection != null)
                connection.sendStanza(new PushTokenPacket(token));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "send push token failed ", ex.fillInStackTrace());
        }
    }

    /**
     * True once the socket is up, whether or not login has happened; isAuthenticatedConnection
     * also requires login.
     */
    public final boolean isConnectedNow() {
        return connection != null && connection.isConnected();
    }

    /**
     * Offline with a connection: the state goes OFFLINE, the connection is dropped and no attempt
     * is made. Offline with no connection yet, control still reaches connect(). Online, connect()
     * starts an attempt unless its guards say one is running or the socket is up.
     */
    public final void onNetworkChanged() {
        if (!NetworkUtils.isOnline(context)) {
            setConnectionState(ConnectionState.OFFLINE);
            if (connection != null) {
                connection.disconnect();
                return;
            }
        }
        connect();
    }

    /**
     * Drops any connection, resets the state to OFFLINE so connect()'s guard lets the retry
     * through, and schedules retryConnect. For example, connectAfter(10000) leads here and the new
     * attempt starts 10 s later.
     */
    private void reconnectLater(long delay) {
        if (connection != null)
            connection.disconnect();
        setConnectionState(ConnectionState.OFFLINE);
        // The main looper is used because callers run this on bare threads that have no Looper of
        // their own.
        new Handler(Looper.getMainLooper()).postDelayed(this::retryConnect, delay);
    }

    /**
     * This runs only while a roster sync is flagged. It queues vCard loads for entries that are
     * neither meetings nor groups. The flag is cleared once the loads are queued, not when they
     * finish.
     */
    private void sendPendingSubscriptions() {
        if (!settings.rosterSyncPending)
            return;

        // Uses the vCardManager built for the current connection; each queued load passes true as
        // its last argument.
        for (RosterItem record : rosterStore.getRoster()) {
            if (!record.isMeeting && !record.isGroup)
                vCardManager.loadVCardAsync(RosterUtils.parseJid(record.jid), record.nickname, "", true);
        }
        Settings2.setRosterSyncPending(context, false);
    }

    /**
     * Must run off the main thread: it either reuses the cached Instance ID token or requests a
     * new one, stores it, and passes it to sendPushToken. An IOException, including the
     * main-thread refusal and a reset answer, is logged and nothing is sent.
     */
    private void fetchPushToken() {

        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            String authorizedEntity = context.getString(R.string.pushSenderId);
            String scope = "GCM";

            String resultToken = null;

            // Checked before any blocking work; the IOException lands in the catch below, so a
            // main-thread call only logs.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new IOException("MAIN_THREAD");
            }

            // the cached token is reused while the app version matches and it has not expired
            String storedAppVersionCode = InstanceID.b.a("appVersion");
            // Starts as expired, so a missing stored version, a version mismatch or a missing
            // timestamp all force a new request.
            boolean expired = true;

            if (storedAppVersionCode != null && storedAppVersionCode.equals(InstanceID.d)) {
                String storedLastToken = InstanceID.b.a("lastToken");
                if (storedLastToken != null) {
                    Long lastTokenTime = Long.parseLong(storedLastToken);
                    // The stored time is in seconds, which is why the current time is divided by
                    // 1000 before the age is taken.
                    expired = System.currentTimeMillis() / 1000 - lastTokenTime > InstanceID.a;
                }
            }

            // Only a still-valid cache is consulted; a cache miss leaves null and falls through to
            // a new request.
            if (!expired)
                resultToken = InstanceID.b.a(instanceID.f, authorizedEntity, scope);


            if (resultToken == null) {
                // The request carries the "GCM" scope and the sender id from the pushSenderId
                // string resource.
                Bundle bundle = new Bundle();
                bundle.putString("scope", scope);
                bundle.putString("sender", authorizedEntity);
                String subtype = "".equals(instanceID.f) ? authorizedEntity : instanceID.f;
                if (!bundle.containsKey("legacy.register")) {
                    bundle.putString("subscription", authorizedEntity);
                    bundle.putString("subtype", subtype);
                    bundle.putString("X-subscription", authorizedEntity);
                    bundle.putString("X-subtype", subtype);
                }
                resultToken = com.google.android.gms.iid.f.a(InstanceID.c.a(bundle, InstanceID.b.c(instanceID.f).a));

                if ("RST".equals(resultToken) || resultToken.startsWith("RST|")) {
                    // reset requested: notify the listener service and fail
                    InstanceIDListenerService.a(instanceID.e, InstanceID.b);

                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }

                if (resultToken != null) {
                    // The new token is cached, so a later call within the validity window takes
                    // the reuse path above.
                    InstanceID.b.a(instanceID.f, authorizedEntity, scope, resultToken, InstanceID.d);
                }
            }

            // Reached only with a token from the cache or from the request; sendPushToken saves
            // and sends it.
            sendPushToken(resultToken);

        } catch (IOException ex) {
            Log.e(LOG_TAG, "getNewTokenAndSend failed ", ex.fillInStackTrace());
        }


    }

    /**
     * Target of the delayed post in reconnectLater; connect()'s guards are checked when the post
     * runs, not when it is scheduled.
     */
    private void retryConnect() {
        connect();
    }

    /**
     * Records the time and stops the alarm pings before anything else, and sets OFFLINE before
     * closing. Unavailable presence is sent only on a logged-in connection; a socket that is up
     * but not logged in is left as it is.
     */
    private void disconnect() {
        this.lastDisconnectTime = new Date().getTime();
        AlarmPingManager.stop();
        try {
            setConnectionState(ConnectionState.OFFLINE);
            if (isAuthenticatedConnection())
                connection.disconnect(new Presence(Presence.Type.unavailable));
        } catch (SmackException.NotConnectedException ex) {
            Log.e(LOG_TAG, "disconnect error " + ex.getMessage());
        }
        if (connectionState == ConnectionState.ONLINE)
            connect();
    }

    /**
     * This is a no-op while connected, connecting, online or disconnecting. Any earlier task is
     * cancelled with interruption. The state is CONNECTING before the task starts, so a second
     * call right after this one does not cancel it. executeOnExecutor keeps the attempt from
     * queuing behind the app's other serial AsyncTasks.
     */
    public final void connect() {
        if (isConnectedNow() || connectionState == ConnectionState.CONNECTING ||
                connectionState == ConnectionState.ONLINE || connectionState == ConnectionState.DISCONNECTING)
            return;

        if (connectTask != null)
            connectTask.cancel(true);
        setConnectionState(ConnectionState.CONNECTING);
        connectTask = new ConnectTask();
        connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skips only when the socket is up or an attempt is CONNECTING; unlike connect(), the ONLINE
     * and DISCONNECTING states do not block it. The running task is cancelled, and the disconnect
     * and delay run through reconnectLater.
     */
    public final void connectAfter(long millis) {
        if (isConnectedNow() || connectionState == ConnectionState.CONNECTING)
            return;

        if (connectTask != null)
            connectTask.cancel(true);

        // Keeps the disconnect in reconnectLater off the caller's thread, which may be the main
        // thread when called from onConnectTimeout.
        new Thread(() -> reconnectLater(millis)).start();
    }

    /**
     * May be called from any thread, including ConnectTask's worker. Receivers get the action
     * broadcast_update_connection_state with the enum as a Serializable extra under
     * connection_state.
     */
    public final void setConnectionState(ConnectionState state) {
        connectionState = state;
        Intent i = new Intent("broadcast_update_connection_state");
        i.putExtra("connection_state", connectionState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        NotificationHelper.showConnectionStatus(this.context, state);
        // RECONNECT_DELAYED is the only state with a side effect. Example: ConnectTask's catch
        // sets it, connectAfter(10000) runs, reconnectLater sets OFFLINE, and connect() is retried
        // 10 s later.
        switch (connectionState) {
            case RECONNECT_DELAYED:
                connectAfter(10000);
                break;
            default:
                break;
        }
    }

    /**
     * disconnect() may send presence and close the socket, so it runs on a new thread.
     */
    public final void disconnectInBackground() {
        new Thread(this::disconnect).start();
    }

    /**
     * Drops the current connection, even one that still looks connected, and starts a new attempt
     * at once. The disconnect runs on a fresh thread, as in connectAfter.
     */
    public final void connectInBackground() {
        new Thread(() -> reconnectLater(0)).start();
    }

    /**
     * Called after a send failed: unless an attempt is already under way or the socket is up, the
     * connection is rebuilt after the given delay instead of waiting for the next scheduled retry.
     */
    public final void resetBackoff(long delay) {
        connectAfter(delay);
    }

    /**
     * A new thread is required, since fetchPushToken refuses to run on the main looper.
     */
    public final void fetchPushTokenAsync() {
        new Thread(this::fetchPushToken).start();
    }

    /**
     * Called by ConnectTask after the login attempt, even when login threw, so it checks
     * authentication itself. Listeners and handlers are installed before presence is sent;
     * presence, push token, own vCard, queued IQs, offline messages, key publishing, the ping
     * interval and roster vCards follow in that order.
     */
    final void onAuthenticated() {
        // Runs before the authentication check, so expiry happens on every pass, including failed
        // logins.
        messageStore.expireMessages();

        if (connection.isAuthenticated()) {
            try {
                carbonManager.enableCarbons();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "enable carbon error : " + ex.getMessage());
            }

            // Removal acts on the current connection; the new listener is added whether or not an
            // old one existed.
            if (redirectListener != null)
                connection.removeAsyncStanzaListener(redirectListener);
            redirectListener = new RedirectPacket.RedirectListener(this);
            connection.addAsyncStanzaListener(redirectListener, new StanzaTypeFilter(RedirectPacket.class));

            if (messageListener != null)
                connection.removeAsyncStanzaListener(messageListener);
            messageListener = new MessageListener(context);
            // messageListener and deliveryListener both receive every Message stanza.
            connection.addAsyncStanzaListener(messageListener, new StanzaTypeFilter(Message.class));

            if (deliveryListener != null)
                connection.removeAsyncStanzaListener(deliveryListener);
            deliveryListener = new ReceiptListener(context);
            connection.addAsyncStanzaListener(deliveryListener, new StanzaTypeFilter(Message.class));

            // The hub comes from FileTransferHub.getInstance for the current connection, so the
            // old listener is removed from that hub's list before the new one is added.
            if (fileTransferHub != null)
                if (fileTransferListener != null) {
                    fileTransferHub.fileTransferListeners.remove(fileTransferListener);
                }
            // A static Smack flag, so in-band-only transfers apply to every connection in the
            // process.
            FileTransferNegotiator.IBB_ONLY = true;

            fileTransferListener = new IncomingFileListener(context, this);
            fileTransferHub.fileTransferListeners.add(fileTransferListener);

            // Unlike the listeners, created once and reused across connections; disconnect() stops
            // the alarm pings it is started with.
            if (pingFailedHandler == null) {
                pingFailedHandler = new PingFailedHandler(this);
            }

            AlarmPingManager.start(context, pingFailedHandler);

            if (meetingListener != null)
                connection.removeAsyncStanzaListener(meetingListener);
            meetingListener = new MeetingPacket.MeetingStanzaListener(context);
            connection.addAsyncStanzaListener(meetingListener, new StanzaTypeFilter(MeetingPacket.class));

            // Unregistering first leaves at most one handler of each kind on the connection.
            if (customisationHandler != null)
                connection.unregisterIQRequestHandler(customisationHandler);
            customisationHandler = new PasscodePolicyIQ.PasscodePolicyRequestHandler(context);
            connection.registerIQRequestHandler(customisationHandler);

            if (meetingHandler != null)
                connection.unregisterIQRequestHandler(meetingHandler);
            meetingHandler = new MeetingPacket.MeetingIqHandler(context);
            connection.registerIQRequestHandler(meetingHandler);

            if (pinPolicyHandler != null)
                connection.unregisterIQRequestHandler(pinPolicyHandler);
            pinPolicyHandler = new PinPolicyPacket.PinPolicyHandler(context);
            connection.registerIQRequestHandler(pinPolicyHandler);

            if (licenceHandler != null)
                connection.unregisterIQRequestHandler(licenceHandler);
            licenceHandler = new FeaturesPacket.FeaturesHandler(context);
            connection.registerIQRequestHandler(licenceHandler);

            if (lockUnlockHandler != null)
                connection.unregisterIQRequestHandler(lockUnlockHandler);
            lockUnlockHandler = new LockUserPacket.LockUserHandler(context);
            connection.registerIQRequestHandler(lockUnlockHandler);

            try {
                // The request runs asynchronously, and only failures reach logCarbonError.
                CarbonManager.getInstanceFor(connection).enableCarbonsAsync(msg -> logCarbonError(msg));

                Presence presence = null;
                // An empty statusMode sends unavailable presence. Otherwise it must be a
                // Presence.Mode name. If it is not, valueOf throws, the catch logs it, and
                // presencePending stays true.
                if (settings.statusMode.length() > 0) {
                    presence = new Presence(Presence.Type.available);
                    presence.setMode(Presence.Mode.valueOf(settings.statusMode));
                    presence.setStatus(settings.statusMessage);
                    // Priority, status text and mode all come from settings, since ConnectTask
                    // turned off Smack's automatic presence.
                    presence.setPriority(settings.presencePriority);

                } else {
                    presence = new Presence(Presence.Type.unavailable);
                }
                connection.sendStanza(presence);
                // Cleared only after sendStanza returns; any throw above leaves it true.
                settings.presencePending = false;

            } catch (Exception ex) {
                Log.e(LOG_TAG, "send presence error: " + ex.toString());
                ex.printStackTrace();
            }

            // A missing token, or a stored version of 0 or below (kept as -1), triggers a fetch.
            // Example: stored version 41 with running version 42 fetches a new token; 42 and 42
            // resends the stored one.
            String pushToken = null;
            int pushVersion = -1;
            if (settings != null) {
                if (settings.pushToken != null)
                    pushToken = settings.pushToken;
                if (settings.pushVersion > 0)
                    pushVersion = settings.pushVersion;
            }

            int versionCode = VersionUtils.getVersionCode(context);
            if (pushToken == null || pushVersion != versionCode)
                fetchPushTokenAsync();
            else
                sendPushToken(pushToken);

            // The own vCard is requested on every login until settings.vCardLoaded is true.
            if (!settings.vCardLoaded)
                vCardManager.loadVCardAsync(RosterUtils.parseJid(settings.ownJid), null, null, true);

            // Each queued IQ is tried once; a failure is logged and skipped, and the list is
            // cleared afterward, so failed IQs are not retried.
            if (application.xmppConnection.chatManager.pendingIqs != null) {
                for (IQ iq : application.xmppConnection.chatManager.pendingIqs) {
                    try {
                        connection.sendStanza(iq);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                application.xmppConnection.chatManager.pendingIqs.clear();
            }
            // messages written while offline go out now
            chatManager.sendOfflineMessages();

            RemoteWipeExtension.processPending();
            SecureSession record = keyStore.loadKeyRecord();
            // The key is re-sent when the revision is below 2 or differs from the stored cipher
            // type. Its sequence is one past the stored one; for example, keyRevision 4 sends sequence
            // 5.
            if (settings.keyRevision < 2 || settings.keyRevision != record.keySpec) {
                String keys = record.encodedPublicKey;
                int sequence = record.keyRevision + 1;
                KeyPacket packet = new KeyPacket(sequence, keys);
                packet.setType(IQ.Type.set);
                // On a failed send, the record and settings keyRevision stay unchanged, so the
                // next login retries. The catch still sets the ping interval and syncs roster
                // vCards as the normal path does.
                try {
                    connection.sendStanza(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PingManager.getInstanceFor(connection).setPingInterval(30);
                    sendPendingSubscriptions();

                    return;
                }
                // Example: record keyRevision 4 becomes 5 with keySpec 2, and settings keyRevision
                // becomes 2. The next login then finds both at 2 and skips the resend.
                record.keySpec = 2;
                record.keyRevision = sequence;
                keyStore.saveKeyRecord(record);
                settings.setKeyRevision(2);
                // Runs after revision 2 is stored, so keyManager loads the updated key record.
                keyManager.reloadKeys();
            }
            // 30 s ping interval (in seconds) for this connection, applied on every successful login.
            PingManager.getInstanceFor(connection).setPingInterval(30);
            // Runs last, so vCard loads are queued only on a fully set-up connection.
            sendPendingSubscriptions();

            return;
        }

        // Reached when login threw or did not authenticate; the state is not changed here.
        Log.e(LOG_TAG, "SMACK connected, but authentication failed");
    }

    public final boolean isAuthenticatedConnection() {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    /**
     * Builds a fresh connection from settings, connects, and logs in. Any exception is logged and
     * moves the state to RECONNECT_DELAYED, which schedules the next attempt.
     */
    final class ConnectTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on a thread-pool thread, so setConnectionState, the listeners and onAuthenticated
         * are all called off the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Repeats the state connect() already set, which rebroadcasts it and refreshes the
                // notification.
                setConnectionState(ConnectionState.CONNECTING);
                // Posted on every attempt and never removed. At 20 s it calls connectAfter(10000),
                // which does nothing while the socket is up or the state is CONNECTING.
                new Handler(Looper.getMainLooper()).postDelayed(this::onConnectTimeout, 20000);
                // With no domain, no new connection is built and the previous object, or null, is
                // used below; a null one makes connect throw into the catch.
                if (settings.xmppDomain != null) {
                    // Host falls back to the domain when empty. Automatic presence is off because
                    // onAuthenticated sends its own, and requireTls picks required over
                    // ifpossible.
                    XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
                            .setXmppDomain(settings.xmppDomain)
                            .setHost((settings.host.length() > 0) ? settings.host : settings.xmppDomain)
                            .setPort(settings.port)
                            .setResource(settings.resource)
                            .setSendPresence(false)
                            .setCompressionEnabled(false)
                            .enableDefaultDebugger()
                            .setSecurityMode(settings.requireTls ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.ifpossible);

                    try {
                        // The application's certificateManager is the only trust manager. If setup
                        // fails, the error is logged and the builder keeps Smack's default TLS
                        // setup.
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, new X509TrustManager[]{application.certificateManager}, new SecureRandom());
                        config.setCustomSSLContext(sc);
                        config.setSocketFactory(sc.getSocketFactory());
                    } catch (GeneralSecurityException ex) {
                        Log.e(LOG_TAG, "initialize MemorizingTrustManager: " + ex);
                    }

                    connection = new XmppConnection(context, config.build());
                    // Stream management and resumption are enabled before connecting, as Smack
                    // requires.
                    connection.setUseStreamManagement(true);
                    connection.setUseStreamManagementResumption(true);

                    // The managers are looked up for the new connection, so each attempt gets
                    // managers tied to it.
                    vCardManager = VCardSyncManager.forConnection(context, connection);

                    chatManager = ChatManager.getInstance(context, connection);

                    presenceManager = FormRequestManager.forConnection(context, connection);
                    carbonManager = CarbonManager.getInstanceFor(connection);

                    roster = Roster.getInstanceFor(connection);

                    fileTransferHub = FileTransferHub.getInstance(connection);
                    // The roster is fetched during login, before onAuthenticated runs.
                    roster.setRosterLoadedAtLogin(true);

                    // The old listener is removed from the new connection's roster before the new
                    // one is added; the same pattern is used for the connection listener below.
                    if (rosterListener != null)
                        roster.removeRosterListener(rosterListener);
                    rosterListener = new RosterChangeListener(XMPPClient.this);
                    roster.addRosterListener(rosterListener);

                    if (connectionListener != null)
                        connection.removeConnectionListener(connectionListener);
                    connectionListener = new ConnectionStateListener(context, XMPPClient.this);
                    connection.addConnectionListener(connectionListener);
                }

                if (connection.isConnected()) {
                    connectAfter(500);
                }
                // Blocks until the stream is up and throws on failure.
                connection.connect();

                // Login runs only when the key store can be unlocked. The password comes from an
                // AuthPacket the server returns within 30 s, and keyManager decrypts it.
                if (!connection.isAuthenticated()) {
                    if (keyManager.ensureUnlocked()) {
                        IQ request = new AuthPacket(context);
                        // If no answer arrives in 30 s, nextResult gives null, and reading its
                        // password then throws into the catch below.
                        AuthPacket authPacket = connection.createStanzaCollectorAndSend(new StanzaTypeFilter(AuthPacket.class), request)
                                .nextResult(30000);

                        String decrypted = keyManager.decryptString(authPacket.password);
                        try {
                            // A login failure is logged but does not stop onAuthenticated, which
                            // finds the connection unauthenticated and only logs.
                            connection.login(settings.username, decrypted);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "login error : " + ex.getMessage(), ex.fillInStackTrace());
                            // An account-disabled error sets the flag and broadcasts the exit
                            // request; no retry is scheduled from here.
                            if (ex.getMessage().contains("account-disabled")) {
                                settings.setAccountDisabled(true);
                                AppBroadcasts.sendExitApp(context);
                            }
                        }
                        onAuthenticated();
                    } else {
                        // No key to log in with yet (not registered or locked): the socket is
                        // closed so that a later connect() is not taken for a live connection.
                        connection.disconnect();
                    }
                }

            } catch (Exception ex) {
                Log.e(LOG_TAG, "connect error : " + ex.getMessage(), ex.fillInStackTrace());
                // Leaving CONNECTING here is what lets the retry run; the timeout above is a
                // no-op while the state stays CONNECTING. A socket still up but not logged in (the
                // password answer never came) is closed, as the retry skips a live connection.
                if (isConnectedNow() && !connection.isAuthenticated())
                    connection.disconnect();
                setConnectionState(ConnectionState.RECONNECT_DELAYED);
            }

            return null;
        }

        /**
         * Runs on the main looper 20 s after the attempt starts; connectAfter moves the disconnect
         * to its own thread.
         */
        private void onConnectTimeout() {
            XMPPClient.this.connectAfter(10000);
        }
    }
}
