/*
 * Carries an expiry as four attributes of an empty "expires" element. toXML writes mode,
 * timestamp, interval and unit, and parse reads back the same attribute names, so a written
 * element parses to equal values. ExpirationParser is the provider form of parse for incoming
 * stanzas.
 */
package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Expiry of a message or file ("expires"). The four values are the chat row's expiry_mode,
 * expiry_timestamp, expiry_interval and expiry_unit; expiresAt is an absolute time in
 * milliseconds, 0 meaning no expiry.
 */
public final class Expiration implements ExtensionElement {
    public static final String ELEMENT = "expires";
    public static final String NAMESPACE = "http://sylerel.com/xmpp/expiry";

    public int mode;
    public long expiresAt;
    public int interval;
    public int unit;

    public Expiration(int mode, long expiresAt, int interval, int unit) {
        this.mode = mode;
        this.expiresAt = expiresAt;
        this.interval = interval;
        this.unit = unit;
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
        xml.attribute("mode", mode);
        // The long is written as its decimal string; for example, 90000 gives timestamp="90000".
        xml.attribute("timestamp", String.valueOf(expiresAt));
        xml.attribute("interval", interval);
        xml.attribute("unit", unit);
        // The element has no child content and closes as a self-closing expires tag.
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Reads the attributes of an "expires" start tag; missing values are 0.
     */
    public static Expiration parse(XmlPullParser parser) {
        // The parser must be on the expires start tag. A bare expires element gives mode 0 and
        // expiresAt 0, which means no expiry.
        return new Expiration(ParserUtils.getIntegerAttribute(parser, "mode", 0),
                ParserUtils.getLongAttribute(parser, "timestamp", 0L),
                ParserUtils.getIntegerAttribute(parser, "interval", 0),
                ParserUtils.getIntegerAttribute(parser, "unit", 0));
    }

    public static final class ExpirationParser extends ExtensionElementProvider<Expiration> {
        @Override
        public final Expiration parse(XmlPullParser parser, int initialDepth) {
            return Expiration.parse(parser);
        }
    }
}
