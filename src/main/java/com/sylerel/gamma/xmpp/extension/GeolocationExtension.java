/*
 * Carries the sender's position as a receipt-shaped element. It reuses ReceiptExtension's final
 * toXML, which writes id and status, and adds only lon and lat through the appendAttributes hook.
 * GeolocationProvider reads the same four attributes back.
 */
package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The sender's last known position ("location"), attached to a message or sent in place of its
 * receipt, so it carries the packet id and status of a receipt as well.
 */
public final class GeolocationExtension extends ReceiptExtension {
    public static final String ELEMENT = "location";
    public static final String NAMESPACE = "http://sylerel.com/xmpp/geolocation";

    public String longitude;
    public String latitude;

    public GeolocationExtension(String packetId, int status, String longitude, String latitude) {
        super(packetId, status);
        this.longitude = longitude;
        this.latitude = latitude;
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
    final void appendAttributes(XmlStringBuilder xml) {
        // optAttribute leaves out a null coordinate, so an extension built without a position
        // serializes like a receipt, only under the location element and namespace.
        xml.optAttribute("lon", longitude);
        xml.optAttribute("lat", latitude);
    }

    public static final class GeolocationProvider extends ExtensionElementProvider<GeolocationExtension> {
        @Override
        public final GeolocationExtension parse(XmlPullParser parser, int initialDepth) {
            // A missing lon or lat comes back as null and a missing status as 0, so parsing does
            // not fail on a bare element; the coordinates stay unchecked strings.
            return new GeolocationExtension(parser.getAttributeValue("", "id"),
                    ParserUtils.getIntegerAttribute(parser, "status", 0),
                    parser.getAttributeValue("", "lon"), parser.getAttributeValue("", "lat"));
        }
    }
}
