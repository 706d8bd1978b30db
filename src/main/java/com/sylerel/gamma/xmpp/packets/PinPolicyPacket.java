/*
 * Receives the PIN policy that the server pushes: an enabled flag and two timeouts, background and
 * idle. PinPolicyProvider reads these from attributes on the incoming start tags, and marks the
 * packet present only if at least one such attribute was found. PinPolicyHandler is registered for
 * set queries, is gated by LockUserPacket.isFromServer, and saves the timeouts both to preferences
 * and to the live Settings2. A packet without any of the attributes changes nothing, and accepted
 * requests get no reply because the handler returns null.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP-Packet containing the pin policy sent by the server.
 */
public final class PinPolicyPacket extends IQ {

    /**
     * Holds -1 when the provider found no such attribute.
     */
    int backgroundTimeout;
    int idleTimeout;

    /**
     * Only the provider sets this. A packet built in code stays false, and the handler ignores it.
     */
    boolean present = false;
    private boolean enabled = false;

    public PinPolicyPacket(boolean pEnabled, int pBackgroundTimeout, int pIdleTimeout) {
        super("query", "http://sylerel.com/xmpp/pin-policy");
        this.enabled = pEnabled;
        this.backgroundTimeout = pBackgroundTimeout;
        this.idleTimeout = pIdleTimeout;
    }

    public PinPolicyPacket() {
        super("query", "http://sylerel.com/xmpp/pin-policy");

    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(final IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        // attributes, as PinPolicyProvider reads them
        iqChildElementXmlStringBuilder.attribute("enabled", enabled);
        iqChildElementXmlStringBuilder.attribute("background-timeout", backgroundTimeout);
        iqChildElementXmlStringBuilder.attribute("idle-timeout", idleTimeout);
        // Closes the query start tag; the policy has no child elements.
        iqChildElementXmlStringBuilder.rightAngleBracket();

        return iqChildElementXmlStringBuilder;
    }

    public static final class PinPolicyProvider extends IQProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) {
            // If no tag carries the attributes, the packet keeps these defaults: enabled true and
            // both timeouts at -1.
            boolean present = false;
            boolean enabled = true;
            int backgroundTimeout = -1;
            int idleTimeout = -1;
            try {
                // Starts from the current event instead of calling next first, so the query start
                // tag itself, where the attributes sit, is examined.
                int eventType = parser.getEventType();
                parsing:
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String enabledS = parser.getAttributeValue(null, "enabled");
                            String bgTimeoutS = parser.getAttributeValue(null, "background-timeout");
                            String idleTimeoutS = parser.getAttributeValue(null, "idle-timeout");

                            // a start tag with any of these attributes replaces the values read so
                            // far; one without them (a child element) keeps them
                            if (enabledS != null || bgTimeoutS != null || idleTimeoutS != null) {
                                present = true;
                            } else {
                                // This break leaves only the switch, and eventType then advances
                                // with next.
                                break;
                            }

                            if (enabledS != null) {
                                // parseBoolean treats anything other than "true", in any case, as
                                // false, so "1" disables the policy.
                                enabled = Boolean.parseBoolean(enabledS);
                            } else {
                                enabled = true;
                            }
                            // A non-numeric value throws NumberFormatException, which is caught
                            // below. Example: enabled="false" with background-timeout="abc" yields
                            // present true, enabled false and both timeouts still -1.
                            if (bgTimeoutS != null)
                                backgroundTimeout = Integer.parseInt(bgTimeoutS);
                            else
                                backgroundTimeout = -1;
                            if (idleTimeoutS != null)
                                idleTimeout = Integer.parseInt(idleTimeoutS);
                            else
                                idleTimeout = -1;

                            break;

                        case XmlPullParser.END_TAG:
                            // The match is case-insensitive. Closing tags of children do not stop
                            // the loop.
                            if ("query".equalsIgnoreCase(parser.getName()))
                                break parsing;
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception ex) {
                // A parse failure is only printed; a packet is still returned with whatever values
                // were read before it.
                ex.printStackTrace();
            }

            PinPolicyPacket packet = new PinPolicyPacket(enabled, backgroundTimeout, idleTimeout);
            packet.present = present;
            return packet;
        }
    }

    public static final class PinPolicyHandler implements IQRequestHandler {

        private Context context;

        public PinPolicyHandler(final Context context) {
            this.context = context;
        }

        @Override
        public final String getNamespace() {
            return "http://sylerel.com/xmpp/pin-policy";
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

        @Override
        public final IQ handleIQRequest(IQ request) {
            try {
                if (!LockUserPacket.isFromServer(context, request)) {
                    return IQ.createErrorResponse(request, StanzaError.Condition.forbidden);
                }
                if (request instanceof PinPolicyPacket) {
                    PinPolicyPacket pinPolicy = (PinPolicyPacket) request;
                    // A packet without policy attributes leaves the stored settings untouched.
                    if (pinPolicy.present) {
                        // a disabled policy sets no timeouts (0, as when none was ever sent)
                        int bgTimeoutS = pinPolicy.enabled ? pinPolicy.backgroundTimeout : 0;
                        int fgTimeoutS = pinPolicy.enabled ? pinPolicy.idleTimeout : 0;
                        Settings2 settings = GammaApplication.getPreferences(context);
                        SharedPreferences.Editor editor = settings.sharedPreferences.edit();
                        // The values are stored as they are, so a timeout missing from an enabled
                        // policy is saved as -1. Example: enabled true with background 300 and no
                        // idle attribute stores 300 and -1.
                        editor.putInt("pinBackgroundTimeOut", bgTimeoutS);
                        editor.putInt("pinForegroundTimeOut", fgTimeoutS);
                        editor.apply();
                        try {
                            // The in-memory fields are updated as well as the preferences, so the
                            // current Settings2 sees the new policy at once.
                            settings.backgroundPinTimeout = bgTimeoutS;
                            settings.idleTimeoutSeconds = fgTimeoutS;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (final Exception ise) {
                ise.printStackTrace();
            }

            return null;
        }
    }
}
