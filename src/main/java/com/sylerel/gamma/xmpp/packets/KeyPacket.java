/*
 * Outgoing IQ in the key-management namespace that sends one key element, with keyspec and keyrev
 * attributes and the key string as its text. The only constructor sets keyspec to 2, so the
 * field's default of 1 is never serialized; optAppend leaves a null key as an empty element.
 */
package com.sylerel.gamma.xmpp.packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP-Packet containing the current key revision of the user.
 */
public final class KeyPacket extends IQ {
    private int keySpec = 1;
    private int keyRev = 1;
    private String key = null;

    public KeyPacket(int rev, String pKey) {
        super("query", "http://sylerel.com/xmpp/key-management");
        keySpec = 2;
        keyRev = rev;
        key = pKey;
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.halfOpenElement("key");
        builder.optAttribute("keyspec", "" + keySpec);
        builder.optAttribute("keyrev", "" + keyRev);
        builder.rightAngleBracket();
        builder.optAppend(key);
        builder.closeElement("key");

        return builder;
    }
}
