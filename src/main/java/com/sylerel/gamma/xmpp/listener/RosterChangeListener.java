/*
 * Keeps the local roster and roster_group tables in step with Smack's roster callbacks. Added
 * entries are inserted only when their bare address is not stored yet, updated entries are
 * rewritten, and deleted ones are removed from both tables. Each of these three callbacks then
 * prunes empty groups and broadcasts a contact-list update. A presence change rewrites a row only
 * when its stored status index differs. vCard work for added entries and changed presences runs on
 * new threads.
 */
package com.sylerel.gamma.xmpp.listener;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.xmpp.XMPPClient;
import com.sylerel.gamma.xmpp.chat.ExtensionVCardTask;
import com.sylerel.gamma.xmpp.chat.RosterVCardTask;
import com.sylerel.gamma.xmpp.chat.VCardSyncManager;
import com.sylerel.gamma.xmpp.roster.RosterUtils;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.Jid;

/**
 * Mirrors roster and presence changes into the local roster table.
 */

public final class RosterChangeListener implements RosterListener {
	private Context context;
	private XMPPClient client;
	private ContentResolver contentResolver;
	private Roster roster;
	private static RosterStore database;
	private VCardSyncManager vCardManager;

	@Override
	public final void entriesAdded(Collection<Jid> addresses) {
		new StringBuilder("entryAdded ").append(addresses.size());
		RosterEntry rosterEntry;
		Presence presence;
		for (Jid address : addresses) {
			// Entries are looked up in the live roster by bare address. syncGroups runs before the
			// existence check, so group links are refreshed even for contacts that are already
			// stored.
			rosterEntry = roster.getEntry(address.asBareJid());
			presence = roster.getPresence(address.asBareJid());
			database.syncGroups(rosterEntry);
			final String jid = rosterEntry.getJid().toString().split("/")[0];
			Cursor cursor = database.database.query("roster", new String[] { "jid" },
					"jid = ?", new String[] { jid }, null, null,
					"status_mode DESC, alias COLLATE NOCASE");
			if (cursor != null) {
				// insert only entries not stored yet
				if (!cursor.moveToFirst()) {
					// Rows are built from the roster entry and its current presence, so a new
					// contact starts with its live status.
					database.database.insert("roster", null,
							database.buildRosterValues(rosterEntry, presence));
				}
				cursor.close();
			}
		}

//Remove any empty groups		
		database.removeEmptyGroups();

//force update to roster
		AppBroadcasts.sendContactListUpdate(context);
		
//get vcards for all newly added contacts		
		new Thread(new RosterVCardTask(vCardManager, addresses,
				roster)).start();
		
	}

	@Override
	public final void entriesDeleted(Collection<Jid> addresses) {
		// The roster has already dropped these entries, so the rows are found by address.
		for (Jid address : addresses) {
			final String jid = address.asBareJid().toString();
			// Both the contact row and its group links are removed by bare address.
			database.database.delete("roster", "jid = ?", new String[] { jid });
			database.database.delete("roster_group", "jid = ?", new String[] { jid });
		}
		
//Remove any empty groups		
		database.removeEmptyGroups();

//force update to roster
		AppBroadcasts.sendContactListUpdate(context);

	}

	@Override
	public final void entriesUpdated(Collection<Jid> addresses) {
		new StringBuilder("entriesUpdated ").append(addresses.size());
		RosterEntry rosterEntry;
		Presence presence;
		for (Jid address : addresses) {
			rosterEntry = roster.getEntry(address.asBareJid());
			presence = roster.getPresence(address.asBareJid());
			database.syncGroups(rosterEntry);
			// Unlike entriesAdded, this writes the row directly without first checking that it
			// exists.
			database.updateRosterEntry(rosterEntry, presence);
		}
		
//Remove any empty groups		
		database.removeEmptyGroups();

//force update to roster
		AppBroadcasts.sendContactListUpdate(context);

	}

	@Override
	public final void presenceChanged(Presence presence) {
		boolean isUpdated = false;
		final RosterEntry rosterEntry = roster.getEntry(presence.getFrom().asBareJid());
		final String address = rosterEntry.getJid().toString().split("/")[0];

		Cursor cursor;
		cursor = database.database.query("roster",
				new String[] { "status_mode", "status_message" },
				"jid = ? ", new String[] { address }, null, null, null);

		if (null != cursor) {
			if (cursor.moveToFirst()) {
				// Only the status index is compared, so a change to the status message alone
				// leaves isUpdated false and skips both the rewrite and the vCard task.
				isUpdated = cursor.getInt(cursor
						.getColumnIndex("status_mode")) != RosterUtils.presenceStatusIndex(presence);
			} else { // new contact without roster entry
				database.database.insert("roster", null,
						database.buildRosterValues(rosterEntry, presence));
				isUpdated = true;
			}
			cursor.close();
		} else { // new contact without roster entry
			database.database.insert("roster", null,
					database.buildRosterValues(rosterEntry, presence));
			isUpdated = true;
		}

		if (isUpdated) {
			database.updateRosterEntry(rosterEntry, presence);
			
			// The vCard task receives the presence's extensions, so vCard data carried in the
			// presence can be used without a separate request.
			new Thread(new ExtensionVCardTask(vCardManager,
					presence.getExtensions(), rosterEntry)).start();	
			
		}
		
		switch (presence.getType()) {
		case subscribe:
			ContentValues values = new ContentValues();
			new StringBuilder("handleIncomingSubscribe JID is: ").append(presence.getFrom().toString());
			// A subscribe request adds a row keyed by the bare address, with the full from address
			// as alias and an empty group.
			values.put("jid", presence.getFrom().toString().split("/")[0]);
			values.put("alias", presence.getFrom().toString());
			values.put("roster_group", "");
			values.put("status_mode", Integer.valueOf(RosterUtils.presenceStatusIndex(presence)));
			values.put("status_message", presence.getStatus());
			database.database.insert("roster", null, values);
			break;
		default:
		}
	}

	/**
	 * The roster and vCard manager are read from the client here, so they must be set before the
	 * listener is built; the store is static and is replaced for every instance.
	 */
	public RosterChangeListener(XMPPClient client) {
		this.client = client;
		context = client.context;
		contentResolver = context.getContentResolver();
		roster = client.roster;
		
		vCardManager = client.vCardManager;
		database = Database.getRosterStore(context);

	}
}
