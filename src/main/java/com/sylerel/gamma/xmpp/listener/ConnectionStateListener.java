/*
 * Turns Smack connection events into the client's connection state. Authentication sets ONLINE and
 * a normal close sets OFFLINE. An error close picks a reconnect state from whether the device
 * currently has network. Connecting alone only logs, so the state does not change until
 * authentication.
 */
package com.sylerel.gamma.xmpp.listener;

import android.content.Context;
import android.util.Log;

import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.util.NetworkUtils;
import com.sylerel.gamma.xmpp.XMPPClient;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class ConnectionStateListener implements ConnectionListener {

    private static final String TAG;

    static {
        TAG = "a";
    }

    private Context context;
    private XMPPClient client;

    public ConnectionStateListener(Context context, XMPPClient xmppClient) {
        this.context = context;
        this.client = xmppClient;
    }

    @Override
    public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
        Log.i(TAG, "authenticated");
        client.setConnectionState(ConnectionState.ONLINE);
    }

    @Override
    public void connected(XMPPConnection xmppConnection) {
        Log.i(TAG, "connected");
    }

    @Override
    public void connectionClosed() {
        Log.i(TAG, "connectionClosed");
        client.setConnectionState(ConnectionState.OFFLINE);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.i(TAG, "connectionClosedOnError: " + e.toString());
        ConnectionState state;

        // With network present, the reconnect is delayed; without it, the client waits for the
        // network to return.
        if (NetworkUtils.isOnline(context)) {
            state = ConnectionState.RECONNECT_DELAYED;
        } else {
            state = ConnectionState.RECONNECT_NETWORK;
        }

        client.setConnectionState(state);
    }
}
