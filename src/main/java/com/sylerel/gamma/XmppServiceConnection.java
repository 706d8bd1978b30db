/*
 * Receives the result of binding the XMPP service and publishes it on GammaApplication. The binder
 * is cast to XMPPService.LocalBinder, which works only while the service runs in this process, and
 * xmppService and xmppConnection are set from it. A disconnect only logs, so both fields keep
 * their last values.
 */
package com.sylerel.gamma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sylerel.gamma.xmpp.XMPPService;

/**
 * service connection for {@link GammaApplication} so it can communciate with the Class {@link XMPPService}
 */
final class XmppServiceConnection implements ServiceConnection {

  final GammaApplication app;

  XmppServiceConnection(GammaApplication app) {
    this.app = app;
  }



  final public void onServiceConnected(ComponentName className, IBinder service) {
    Log.i(GammaApplication.TAG, "XMPP service connection onServiceConnected");

    XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
    app.xmppService = binder.getService();
    app.xmppConnection = app.xmppService.client;
  }


  final public void onServiceDisconnected(ComponentName name) {
    Log.i(GammaApplication.TAG, "called onServiceDisconnected()");
  }
}
