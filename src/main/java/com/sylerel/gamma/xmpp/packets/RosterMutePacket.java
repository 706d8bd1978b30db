/*
 * Outgoing IQ in the roster namespace that sends one empty roster element with roster_jid and
 * muted attributes. muted is written as the decimal form of the int passed in, so 0 gives
 * muted="0". A null jid leaves out roster_jid.
 */
package com.sylerel.gamma.xmpp.packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP-Packet used to mute/unmute a roster contact.
 */
public final class RosterMutePacket extends IQ {
    private String rosterJid = null;
    private int muted = 1;

    public RosterMutePacket(String jid, int mute) {
        super("query", "http://sylerel.com/xmpp/roster");
        this.rosterJid = jid;
        this.muted = mute;
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.rightAngleBracket();

        builder.halfOpenElement("roster");
        builder.optAttribute("roster_jid", rosterJid);
        builder.optAttribute("muted", "" + muted);
        builder.closeEmptyElement();

        return builder;
    }
}
