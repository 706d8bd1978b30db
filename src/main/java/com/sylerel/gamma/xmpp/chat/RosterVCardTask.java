package com.sylerel.gamma.xmpp.chat;

import java.util.Collection;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.Jid;

/**
 * Loads the vCards of contacts just added to the roster, one after another on the calling thread.
 */
public final class RosterVCardTask implements Runnable {
    final VCardSyncManager vCardManager;
    final Collection<Jid> addresses;
    final Roster roster;

    public RosterVCardTask(VCardSyncManager vCardManager, Collection<Jid> addresses, Roster roster) {
        this.vCardManager = vCardManager;
        this.addresses = addresses;
        this.roster = roster;
    }

    @Override
    public final void run() {
        for (Jid address : addresses) {
            RosterEntry entry = roster.getEntry(address.asBareJid());
            vCardManager.loadVCard(address, entry != null ? entry.getName() : null, "", true);
        }
    }
}
