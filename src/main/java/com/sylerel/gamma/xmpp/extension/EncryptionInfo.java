/*
 * Writes one signature element whose text is the signature field, XML-escaped. The field starts
 * null and is set by the caller before the element is sent.
 */
package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Base64 signature of an encrypted file, sent as the "signature" child of the stream initiation.
 */
public final class EncryptionInfo implements ExtensionElement {
    public static final String ELEMENT = "signature";
    public static final String NAMESPACE = "http://sylerel.com/xmpp/encryption";

    public String signature = null;

    public EncryptionInfo() {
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
        xml.rightAngleBracket();
        // optEscape writes nothing for null, so an unset signature still produces an empty
        // signature element with its namespace.
        xml.optEscape(signature);
        xml.closeElement(ELEMENT);
        return xml;
    }
}
