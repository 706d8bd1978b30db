/*
 * Carries the server's lock flag for the current user and acts on it. LockUserProvider reads the
 * text of the LockUser child into a packet. LockUserHandler is registered for set queries and
 * refuses senders that isFromServer rejects. For an accepted packet it stores the lock state in
 * the settings and, when the user is locked, broadcasts an app exit before replying with a result.
 * The pin-policy handler uses isFromServer too.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.Context;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;

import java.io.IOException;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.Jid;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP-Packet telling the client whether the current user has been locked.
 */
public final class LockUserPacket extends IQ {
    /**
     * Only the exact string "1" counts as locked. Any other text, including "true" or an empty
     * element, means unlocked.
     */
    private String lockUser = "0";

    public LockUserPacket(String pLockUser) {
        super("query", "http://sylerel.com/xmpp/lock-unlock-user");
        lockUser = pLockUser;
    }

    public final boolean isLocked() {
        return lockUser.equals("1");
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.optElement("LockUser", lockUser);
        return builder;
    }

    /**
     * True for a request from the server: one with no sender, or from the domain or the own
     * account. The server's pushes (lock, PIN policy, customisation) are refused from anyone else.
     */
    static boolean isFromServer(Context context, IQ request) {
        Settings2 settings = GammaApplication.getPreferences(context);
        Jid from = request.getFrom();
        return from == null || from.equals(settings.xmppDomain) || from.equals(settings.ownJid);
    }

    public static final class LockUserProvider extends IQProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            // Defaults to "0", so a query without a LockUser child parses as unlocked.
            String lockUser = "0";

            boolean done = false;
            while (!done) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("LockUser")) {
                            lockUser = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth)
                            done = true;
                        break;
                }
            }

            return new LockUserPacket(lockUser);
        }
    }

    public static final class LockUserHandler implements IQRequestHandler {

        private Context context;

        public LockUserHandler(final Context context) {
            this.context = context;
        }

        @Override
        public final String getNamespace() {
            return "http://sylerel.com/xmpp/lock-unlock-user";
        }

        @Override
        public final String getElement() {
            return "query";
        }

        @Override
        public final Type getType() {
            return Type.set;
        }

        @Override
        public final Mode getMode() {
            return Mode.async;
        }

        /**
         * Only the server locks the user: a request from anyone else is refused. An accepted
         * request is answered with a result.
         */
        @Override
        public final IQ handleIQRequest(IQ request) {
            try {
                if (!isFromServer(context, request)) {
                    // The refusal comes before the payload is read, so nothing is stored for a
                    // forbidden sender.
                    return IQ.createErrorResponse(request, StanzaError.Condition.forbidden);
                }
                if (request instanceof LockUserPacket) {
                    LockUserPacket lp = (LockUserPacket) request;
                    new StringBuilder().append("lockUserPacket ").append(lp.toXML(null));
                    // The state is stored for both values, so an unlock from the server clears an
                    // earlier lock. The exit broadcast is sent only for a lock.
                    GammaApplication.getPreferences(context).setUserLocked(lp.isLocked());
                    if (lp.isLocked()) {
                        AppBroadcasts.sendExitApp(context);
                    }
                    return IQ.createResultIQ(request);
                }
            } catch (final Exception ex) {
                Log.e("LockUserPacketHandler", "failed to process packet:", ex.fillInStackTrace());
            }
            // Reached for a request of another class or after an exception; in both cases no reply
            // is sent.
            return null;
        }
    }
}
