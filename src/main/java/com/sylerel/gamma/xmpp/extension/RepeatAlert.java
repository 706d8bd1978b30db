/*
 * Carries one absolute expiry time as the expire attribute of an empty repeat-alert element. toXML
 * always writes it, and RepeatAlertProvider reads it back with -1 when the attribute is absent. A
 * round trip therefore keeps the value, including -1.
 */
package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Repeated alert for a message or file ("repeat-alert"). expireTime is the absolute time in
 * milliseconds at which the alert ends (the chat row's repeat_alert_expire_time), -1 for none.
 */
public final class RepeatAlert implements ExtensionElement {
    public static final String ELEMENT = "repeat-alert";
    public static final String NAMESPACE = "http://sylerel.com/xmpp/repeat-alert";

    public long expireTime;

    public RepeatAlert(long expireTime) {
        this.expireTime = expireTime;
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
        // Written as decimal text, so 90000 becomes expire="90000"; -1 is written out too, not
        // omitted.
        xml.attribute("expire", String.valueOf(expireTime));
        xml.closeEmptyElement();
        return xml;
    }

    public static final class RepeatAlertProvider extends ExtensionElementProvider<RepeatAlert> {
        @Override
        public final RepeatAlert parse(XmlPullParser parser, int initialDepth) {
            // An absent expire reads as -1, the same value that means no expiry.
            return new RepeatAlert(ParserUtils.getLongAttribute(parser, "expire", -1L));
        }
    }
}
