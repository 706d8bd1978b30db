/*
 * Handles the server telling the client to move to another host. RedirectProvider reads the text
 * of the host-address child into a packet. RedirectListener stores that host in the client's
 * settings and in preferences under acs. It then starts a RedirectTask on a new thread, which
 * waits a second and calls connect on the same client. The host is stored before the task starts.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.xmpp.XMPPClient;

import java.io.IOException;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP-Packet containing the host address of a new server for redirection
 */
public class RedirectPacket extends IQ {
    /**
     * Empty string when the packet had no host-address child.
     */
    String host;

    public RedirectPacket(String hostname) {
        super("query", "http://sylerel.com/xmpp/redirect");
        host = hostname;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.optElement("host-address", host);
        return builder;
    }

    public static final class RedirectProvider extends IQProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            String hostname = "";

            boolean done = false;
            while (!done) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        // Only the host-address element is read; any other child is skipped, and
                        // the loop ends at the END_TAG at initialDepth.
                        if (parser.getName().equals("host-address")) {
                            hostname = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth)
                            done = true;
                        break;
                }
            }

            return new RedirectPacket(hostname);
        }
    }

    /**
     * Listener that stores the host from a redirect packet and reconnects to it.
     */
    public static final class RedirectListener implements StanzaListener {
        XMPPClient client;

        public RedirectListener(final XMPPClient client) {
            this.client = client;
        }

        @Override
        public final void processStanza(final Stanza packet) {
            try {
                // A stanza of any other class throws ClassCastException here, which is caught and
                // logged below.
                final String host = ((RedirectPacket) packet).host;
                Settings2 settings = client.settings;
                if (settings != null) {
                    // An empty host is stored just like any other value.
                    settings.host = host;
                    SharedPreferences.Editor editor = settings.sharedPreferences.edit();
                    editor.putString("acs", host);
                    editor.apply();
                    final Looper myLooper = Looper.myLooper();
                    final Looper mainLooper = Looper.getMainLooper();
                    String th1 = myLooper == mainLooper ? "" : "not ";
                    new StringBuilder().append("current thread is ").append(th1).append("main thread");
                    // The reconnect runs on its own thread rather than the one that delivered the
                    // stanza, so processStanza returns at once.
                    new Thread(new RedirectTask(this)).start();
                }
            } catch (final Exception ex) {
                Log.e("gamma.RedirectPacket", "failed to process redirect:");
                ex.printStackTrace();
            }
        }
    }
}
