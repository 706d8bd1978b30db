/*
 * Writes and reads the x element of avatar-update presence. toXML opens the element, adds a photo
 * child only when photoHash is non-null, and closes it. VCardUpdateProvider walks the children
 * until it reaches the x element's own end tag. A null hash gives a bare x element, which reads
 * back as null, while an empty hash still gives a photo child.
 */
package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * vCard-based avatar update announced in presence (XEP-0153). photoHash is the SHA-1 hex of the
 * current avatar, "" when there is none, and null when the sender did not say.
 */
public final class VCardUpdateElement implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "vcard-temp:x:update";

    public String photoHash;

    public VCardUpdateElement(String photoHash) {
        this.photoHash = photoHash;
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
        // Ends the start tag so the photo child can follow as content instead of being written
        // into the tag.
        xml.rightAngleBracket();
        xml.optElement("photo", photoHash);
        xml.closeElement(ELEMENT);
        return xml;
    }

    public static final class VCardUpdateProvider extends ExtensionElementProvider<VCardUpdateElement> {
        @Override
        public final VCardUpdateElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // Stays null unless a photo child is seen; an empty photo reads as "".
            String hash = null;
            while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        if ("photo".equals(parser.getName())) {
                            // nextText leaves the parser on photo's end tag, so the next call
                            // moves past it; a second photo child would overwrite the hash.
                            hash = parser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the end tag at initialDepth, which is the x element's own, ends
                        // parsing; end tags of deeper children are passed over.
                        if (parser.getDepth() == initialDepth) {
                            return new VCardUpdateElement(hash);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
