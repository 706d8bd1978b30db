package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Thread label of a message, written as the message's own "thread" child so that the receiver
 * reads it back with Message.getThread().
 */
public final class ThreadExtension implements ExtensionElement {
    public static final String ELEMENT = "thread";
    public static final String NAMESPACE = "jabber:client";

    public String thread;

    public ThreadExtension(String thread) {
        this.thread = thread;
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
        return "<" + ELEMENT + ">" + StringUtils.escapeForXmlText(thread) + "</" + ELEMENT + ">";
    }
}
