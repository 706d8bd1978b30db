package com.sylerel.gamma.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.notification.NotificationHelper;

/**
 * Holds the XMPP client for the lifetime of the app's activities (they bind it) and keeps the
 * process in the foreground with the connection status notification.
 */
public class XMPPService extends Service {

    private final IBinder binder = new LocalBinder();
    private BroadcastReceiver networkReceiver;
    public XMPPClient client;

    public final class LocalBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GammaApplication app = GammaApplication.getInstance(this);
        client = new XMPPClient(this);
        // Set before anything can change the connection state: every state change updates the
        // status notification through app.xmppService.
        app.xmppService = this;
        app.xmppConnection = client;
        NotificationHelper.showConnectionStatus(this, client.connectionState);

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast delivered at registration is skipped; connect() below
                // already starts the first attempt.
                if (!isInitialStickyBroadcast()) {
                    new Thread(client::onNetworkChanged).start();
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The attempt itself runs on the AsyncTask thread pool.
        client.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        client.connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        client.disconnectInBackground();
        stopForeground(true);
        super.onDestroy();
    }
}
