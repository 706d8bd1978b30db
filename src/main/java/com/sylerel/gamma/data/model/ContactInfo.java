package com.sylerel.gamma.data.model;

/**
 * What a meeting message carries about its sender: the username, the display name (kept in the
 * message's messageId) and the avatar (kept in its caption). All three start null.
 */
public final class ContactInfo {
    public String recipient = null;
    public String messageId = null;
    public String caption = null;

    public ContactInfo() {
    }

    public ContactInfo(String recipient, String messageId, String caption) {
        this.recipient = recipient;
        this.messageId = messageId;
        this.caption = caption;
    }
}
