package com.sylerel.gamma.xmpp.chat;

import android.content.Context;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.xmpp.listener.PingFailedHandler;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

/**
 * Server pings driven by the system alarm, so they also run while the device sleeps, and the
 * handler told when a ping fails. start is called after each login, stop on disconnect.
 */
public final class AlarmPingManager {
    private static boolean alarmStarted = false;
    private static XMPPConnection pingedConnection;
    private static PingFailedHandler failedHandler;

    public static synchronized void start(Context context, PingFailedHandler handler) {
        XMPPConnection connection = GammaApplication.getInstance(context).xmppConnection.connection;
        if (connection == null) {
            return;
        }
        // A repeated start on the same or a new connection moves the handler over, so it is never
        // registered twice.
        if (pingedConnection != null && failedHandler != null) {
            PingManager.getInstanceFor(pingedConnection).unregisterPingFailedListener(failedHandler);
        }
        pingedConnection = connection;
        failedHandler = handler;
        PingManager.getInstanceFor(connection).registerPingFailedListener(handler);
        ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
        if (!alarmStarted) {
            ServerPingWithAlarmManager.onCreate(context.getApplicationContext());
            alarmStarted = true;
        }
    }

    public static synchronized void stop() {
        if (pingedConnection != null && failedHandler != null) {
            PingManager.getInstanceFor(pingedConnection).unregisterPingFailedListener(failedHandler);
        }
        pingedConnection = null;
        failedHandler = null;
        if (alarmStarted) {
            ServerPingWithAlarmManager.onDestroy();
            alarmStarted = false;
        }
    }
}
