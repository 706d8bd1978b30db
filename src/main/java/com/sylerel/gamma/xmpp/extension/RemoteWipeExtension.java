package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Remote wipe request ("wipe"). target is "all" for every chat with the sender, otherwise the pid
 * of the one chat to wipe.
 */
public final class RemoteWipeExtension implements ExtensionElement {
    public static final String ELEMENT = "wipe";
    public static final String NAMESPACE = "http://sylerel.com/xmpp/remote-wipe";

    public String target;

    public RemoteWipeExtension(String target) {
        this.target = target;
    }

    @Override
    public final String getElementName() {
        return ELEMENT;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public final CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("target", target);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Called after each login. Wipe requests are applied by MessageListener as they arrive and none
     * is kept between logins, so there is nothing left to apply here.
     */
    public static void processPending() {
    }

    public static final class RemoteWipeProvider extends ExtensionElementProvider<RemoteWipeExtension> {
        @Override
        public final RemoteWipeExtension parse(XmlPullParser parser, int initialDepth) {
            String target = parser.getAttributeValue("", "target");
            // A request without a target wipes every chat with the sender.
            return new RemoteWipeExtension(target != null ? target : "all");
        }
    }
}
