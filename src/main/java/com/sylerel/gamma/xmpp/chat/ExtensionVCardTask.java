package com.sylerel.gamma.xmpp.chat;

import com.sylerel.gamma.xmpp.extension.VCardUpdateElement;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.roster.RosterEntry;

/**
 * Reloads a contact's vCard when its presence announces an avatar (XEP-0153 photo hash) other than
 * the stored one.
 */
public final class ExtensionVCardTask implements Runnable {
    final VCardSyncManager vCardManager;
    final List<ExtensionElement> extensions;
    final RosterEntry entry;

    public ExtensionVCardTask(VCardSyncManager vCardManager, List<ExtensionElement> extensions, RosterEntry entry) {
        this.vCardManager = vCardManager;
        this.extensions = extensions;
        this.entry = entry;
    }

    @Override
    public final void run() {
        for (ExtensionElement extension : extensions) {
            if (extension instanceof VCardUpdateElement) {
                String hash = ((VCardUpdateElement) extension).photoHash;
                // No photo element means the sender did not say whether the avatar changed.
                if (hash != null && vCardManager.isAvatarChanged(entry.getJid().toString(), hash)) {
                    vCardManager.loadVCard(entry.getJid(), entry.getName(), "", true);
                }
                return;
            }
        }
    }
}
