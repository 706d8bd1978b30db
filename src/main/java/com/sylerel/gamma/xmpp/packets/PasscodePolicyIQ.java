/*
 * Carries a server-pushed user customisation: a passcode policy, a validation rule, two colours
 * and a passcode definition, all as strings. PasscodePolicyProvider reads them from the query's
 * child elements. PasscodePolicyRequestHandler accepts set IQs for that query element and
 * namespace only from the server. It stores the values in settings and notifies local listeners
 * through a broadcast.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class PasscodePolicyIQ extends IQ {

    /**
     * Package-private so the request handler can read them directly without getters.
     */
    String passcodePolicy;
    String passcodeValidation;
    String mainColor;
    String secondaryColor;
    String passcodeDefinition;


    public PasscodePolicyIQ(String passcodePolicy, String passcodeValidation, String mainColor,
                            String secondaryColor, String passcodeDefinition) {
        // The element name and namespace match those the request handler registers for.
        super("query", "http://sylerel.com/xmpp/user-customisation");
        this.passcodePolicy = passcodePolicy;
        this.passcodeValidation = passcodeValidation;
        this.mainColor = mainColor;
        this.secondaryColor = secondaryColor;
        this.passcodeDefinition = passcodeDefinition;
    }


    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        return null;
    }


    public static final class PasscodePolicyProvider extends IQProvider {
        public PasscodePolicyProvider() {
            super();
        }

        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) {
            // The policy defaults to "0" when no PasscodePolicy element is present; the other
            // values stay null when absent.
            String passcodePolicy = "0";
            String passcodeValidation = null;
            String mainColor = null;
            String secondaryColor = null;
            String passcodeDefinition = null;


            try {
                int eventType;

                // Starts from the current event, the query start tag. Element names are matched
                // without regard to case.
                eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // nextText leaves the parser on the matched child's end tag, and the following
                    // next steps past it. So the first end tag seen here is the query's own, or
                    // that of a child whose name is not matched.
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("PasscodePolicy".equalsIgnoreCase(parser.getName())) {
                            passcodePolicy = parser.nextText();
                        } else if ("PasscodeValidation".equalsIgnoreCase(parser.getName())) {
                            passcodeValidation = parser.nextText();
                        } else if ("MainColor".equalsIgnoreCase(parser.getName())) {
                            mainColor = parser.nextText();
                        } else if ("SecondaryColor".equalsIgnoreCase(parser.getName())) {
                            secondaryColor = parser.nextText();
                        } else if ("PasscodeDefinition".equalsIgnoreCase(parser.getName())) {
                            passcodeDefinition = parser.nextText();
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        break;
                    }

                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return new PasscodePolicyIQ(passcodePolicy, passcodeValidation, mainColor, secondaryColor, passcodeDefinition);
        }
    }


    /**
     * Stores the customisation values for set IQs coming from the server.
     */
    public static final class PasscodePolicyRequestHandler implements IQRequestHandler {
        private Context context;
        private Settings2 settings;

        public PasscodePolicyRequestHandler(Context context) {
            this.context = context;
            // Settings are fetched once at construction and reused for every request.
            this.settings = GammaApplication.getPreferences(this.context);
        }

        @Override
        public final IQ handleIQRequest(IQ iq) {
            try {
                // Requests that LockUserPacket.isFromServer rejects get a forbidden error, and
                // nothing is stored.
                if (!LockUserPacket.isFromServer(context, iq)) {
                    return IQ.createErrorResponse(iq, StanzaError.Condition.forbidden);
                }
                // IQs of any other class pass the sender check but change nothing.
                if (iq instanceof PasscodePolicyIQ) {
                    PasscodePolicyIQ passcodePolicyIQ = ((PasscodePolicyIQ) iq);
                    // The arguments follow the settings method's order, which differs from the
                    // constructor's: policy, main colour, secondary colour, validation,
                    // definition.
                    this.settings.setUserCustomisation(passcodePolicyIQ.passcodePolicy, passcodePolicyIQ.mainColor, passcodePolicyIQ.secondaryColor,
                            passcodePolicyIQ.passcodeValidation, passcodePolicyIQ.passcodeDefinition);

                    // Notify local listeners that the passcode policy changed
                    Intent broadcastIntent = new Intent("broadcast_update_pin_policy");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                }
            } catch (Exception e) {
                // Failures while storing or broadcasting are only printed, and the method still
                // returns null.
                e.printStackTrace();
            }

            // Returns no response IQ, both after success and after a caught failure.
            return null;
        }

        @Override
        public final String getElement() {
            return "query";
        }

        @Override
        public final String getNamespace() {
            return "http://sylerel.com/xmpp/user-customisation";
        }

        @Override
        public final Mode getMode() {
            // Async mode lets Smack run this handler on its executor instead of handling requests
            // strictly one at a time in order.
            return IQRequestHandler.Mode.async;
        }

        @Override
        public final IQ.Type getType() {
            return IQ.Type.set;
        }
    }
}
