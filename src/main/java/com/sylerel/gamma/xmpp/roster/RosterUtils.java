/*
 * Helpers for roster display: map a presence to a PresenceStatus ordinal, pick a display name, and
 * parse JID strings.
 */
package com.sylerel.gamma.xmpp.roster;

import com.sylerel.gamma.status.PresenceStatus;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public final class RosterUtils {

	/**
	 * subscribe maps to subscribe. available maps to the status named like its mode, or to
	 * available when there is no mode. Every other type maps to offline.
	 */
	public static int presenceStatusIndex(Presence presence) {
		return (
				(presence.getType() == Presence.Type.subscribe)		? PresenceStatus.subscribe : 
				(presence.getType() == Presence.Type.available)		? (((presence.getMode() != null)) ? PresenceStatus.valueOf(presence.getMode().name()) : PresenceStatus.available) : 
				PresenceStatus.offline
		).ordinal();
	}
	
	public static String rosterDisplayName(RosterEntry entry) {
		String displayName = entry.getName();
		if (displayName != null && displayName.length() > 0)
				return displayName;
		// ix <= 0 covers both a missing "@" and a leading one; for example, "bob@host" gives
		// "bob".
		int ix = entry.getJid().toString().lastIndexOf("@");
		displayName = (ix <= 0) ? "" : entry.getJid().toString().substring(0, ix);
		if (displayName.length() > 0)
				return displayName;
		return entry.getJid().toString();
	}
	
	/**
	 * Returns null when stringprep rejects the string, so callers must accept a null JID.
	 */
	public static Jid parseJid(String jidString) {
		Jid jid = null;
		try {
			jid = JidCreate.from(jidString);
		} catch (XmppStringprepException e) {
			new StringBuilder("convert string ").append(jidString).append(" to JID failed: ").append(e.getMessage());
		}
		return jid;
	}

}
