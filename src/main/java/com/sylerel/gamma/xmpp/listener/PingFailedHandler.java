/*
 * Reacts to a failed XMPP ping by asking the client it was built with to reconnect in the
 * background.
 */
package com.sylerel.gamma.xmpp.listener;

import com.sylerel.gamma.xmpp.XMPPClient;

import org.jivesoftware.smackx.ping.PingFailedListener;

public class PingFailedHandler implements PingFailedListener {
    
	private XMPPClient client;
	private static final String TAG = "d";	
	
	@Override
	public void pingFailed() {
		client.connectInBackground();
	}

	public PingFailedHandler(XMPPClient client) {
		this.client = client;
	}

}
