/*
 * Outgoing set IQ in the push-notifications namespace that sends the device's push token as the
 * text of a device-token element of type android. A null token leaves that element empty, because
 * optAppend skips null.
 */
package com.sylerel.gamma.xmpp.packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP-Packet which contains the push token of the device
 */
public final class PushTokenPacket extends IQ {
    private String deviceType = "android";
    private String token = null;

    public PushTokenPacket(String pToken) {
        super("query", "http://sylerel.com/xmpp/push-notifications");
        token = pToken;
        setType(Type.set);
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();
        builder.halfOpenElement("device-token");
        builder.optAttribute("type", deviceType);
        builder.rightAngleBracket();
        builder.optAppend(token);
        builder.closeElement("device-token");

        return builder;
    }
}
