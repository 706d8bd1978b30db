/*
 * Models a delivery receipt as an empty element with an optional id and a status number. toXML is
 * final and fixed in order: id, status, appendAttributes, then the empty-element close. Subclasses
 * such as GeolocationExtension can therefore only add attributes through that package-private
 * hook. ReceiptProvider parses id and status back.
 */
package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Delivery status of one message ("receipt"): the packet id of the message and its new status.
 */
public class ReceiptExtension implements ExtensionElement {
    public static final String ELEMENT = "receipt";
    public static final String NAMESPACE = "http://sylerel.com/xmpp/receipts";

    /**
     * May be null; toXML then omits the id attribute.
     */
    public String packetId;
    public int status;

    public ReceiptExtension(String packetId, int status) {
        this.packetId = packetId;
        this.status = status;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Subclasses add their own attributes before the element is closed.
     */
    void appendAttributes(XmlStringBuilder xml) {
    }

    @Override
    public final CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", packetId);
        // Unlike id, status is always written, even when it is 0.
        xml.attribute("status", status);
        appendAttributes(xml);
        // The start tag is closed only after appendAttributes, so subclass attributes still land
        // inside it.
        xml.closeEmptyElement();
        return xml;
    }

    public static final class ReceiptProvider extends ExtensionElementProvider<ReceiptExtension> {
        @Override
        public final ReceiptExtension parse(XmlPullParser parser, int initialDepth) {
            // A missing id parses as null and a missing status as 0.
            return new ReceiptExtension(parser.getAttributeValue("", "id"),
                    ParserUtils.getIntegerAttribute(parser, "status", 0));
        }
    }
}
