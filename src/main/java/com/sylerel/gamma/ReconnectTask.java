package com.sylerel.gamma;

import android.content.Context;

import com.sylerel.gamma.crypto.KeyManager;

/**
 * Resets the session key manager and stops the XMPP service.
 */
final class ReconnectTask implements Runnable {

  final GammaApplication app;
  final Context context;

  ReconnectTask(GammaApplication app, Context context) {
    this.app = app;
    this.context = context;
  }


  final public void run() {
    // Replaces the KeyManager that setPassphrase unlocked with a new instance before the service
    // stops.
    app.keyManager = new KeyManager(context, null);
    app.stopXmppService();
  }

}
