package com.sylerel.gamma.xmpp.extension;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

/**
 * Typing notice sent to a chat partner: the XEP-0085 "composing" state, which is what
 * MessageListener on the other side looks for.
 */
public final class ComposingExtension extends ChatStateExtension {
    public ComposingExtension() {
        super(ChatState.composing);
    }
}
