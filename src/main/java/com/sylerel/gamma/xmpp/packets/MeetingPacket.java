/*
 * Carries a meeting description in a query IQ of the meetings namespace and applies incoming ones
 * to local storage. Outgoing, getIQChildElementBuilder writes one meeting element with its
 * participants. Incoming, MeetingProvider turns meeting, participant and message elements into a
 * MeetingPacket. MeetingStanzaListener and MeetingIqHandler then run the same steps on it: skip
 * stanza ids the chat manager holds as pending, find out whether the own account is listed and
 * owns the meeting, upsert the roster row, store each message, rebuild the participant rows and
 * broadcast the meeting status. Only the handler replies, with a result IQ.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.xmpp.chat.VCardSyncManager;
import com.sylerel.gamma.xmpp.roster.RosterUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MeetingPacket extends IQ {
	public String jid = null;
	public String name = null;
	/**
	 * The handlers parse this as an integer key spec index when the meeting is encrypted; null or
	 * non-numeric text yields 1.
	 */
	private String keySpec = null;
	private String reserved = null;
	/**
	 * Serialized as "true" or "false". The provider sets it with Boolean.valueOf.
	 */
	boolean encrypted;
	/**
	 * Null until a constructor or the provider's first participant element sets it. Serialization
	 * and the handlers treat null and empty alike.
	 */
	public List<Participant> participants = null;
	/**
	 * Holds the texts of message elements collected by the provider. It starts empty, so a packet
	 * without messages stores nothing.
	 */
	List<String> messages = new ArrayList<String>();
	private static final String TAG = "MeetingPacket";

	public MeetingPacket() {
		super("query", "http://sylerel.com/xmpp/meetings");
	}
	
	public MeetingPacket(String jid) {
		super("query", "http://sylerel.com/xmpp/meetings");
		this.jid = jid;
	}
	
	public MeetingPacket(String name, List<Participant> participants) {
		super("query", "http://sylerel.com/xmpp/meetings");
		this.name = name;
		this.participants = participants;
	}

	@Override
	public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.halfOpenElement("meeting");
		if (jid != null) {
			xml.optAttribute("jid", jid);
		}
		if (name != null) {
			xml.optAttribute("name", name);
		}
		// encrypted is always written, unlike jid and name, which are omitted when null.
		xml.optAttribute("encrypted", (encrypted ? "true" : "false"));
		xml.rightAngleBracket();
		if (participants != null 
				&& participants.size() > 0) {
			for (Participant p : participants) {
				// Participants without an action are not sent, so entries built with the
				// one-argument constructor produce no element.
				if (p.action != null) {
					xml.halfOpenElement("participant");
					xml.optAttribute("username", p.username);
					// The role is written only when it equals "owner". Any other value passes
					// null, which optAttribute leaves out; for example, "member" emits no role
					// attribute.
					xml.optAttribute("role", "owner".equals(p.role) ? p.role : null);
					xml.optAttribute("added-by", p.addedBy);
					xml.optAttribute("action", p.action);
					xml.closeEmptyElement();
				}
			}
		}
		xml.closeElement("meeting");
		return xml;
	}
	
	public enum Action {
		NONE,
		ADD,
		REMOVE,
		MUTE,
		UNMUTE
	}
	
	public static class Participant implements Parcelable {
		public String username = null;
		String role = null;
		String addedBy = null;
		public static final Parcelable.Creator<Participant> CREATOR = new ParticipantCreator();
		public String action = null;
		
		/**
		 * Matches exact lowercase names: "mute" gives MUTE, while "Mute", an unknown word or null
		 * gives null. Callers that compare with Action.X.equals therefore treat those as no match.
		 */
		public static Action parseAction(String sAction) {
			Action action = null;
			if ("none".equals(sAction))
					action = Action.NONE;
			if ("add".equals(sAction))
					action = Action.ADD;
			if ("remove".equals(sAction))
					action = Action.REMOVE;
			if ("mute".equals(sAction))
					action = Action.MUTE;
			if ("unmute".equals(sAction))
					action = Action.UNMUTE;
			return action;
		}
		
		/**
		 * Inverse of parseAction; a null action yields null.
		 */
		public static String actionToString(Action action) {
			String sAction = null;
			if (Action.NONE.equals(action))
					sAction = "none";
			if (Action.ADD.equals(action))
					sAction = "add";
			if (Action.REMOVE.equals(action))
					sAction = "remove";
			if (Action.MUTE.equals(action))
					sAction = "mute";
			if (Action.UNMUTE.equals(action))
					sAction = "unmute";
			return sAction;
		}
		
		/**
		 * Stores the wire string form. A null action leaves the current value unchanged.
		 */
		public final void setAction(Action action) {
			if (Action.NONE.equals(action))
					this.action = "none";
			if (Action.ADD.equals(action))
					this.action = "add";
			if (Action.REMOVE.equals(action))
					this.action = "remove";
			if (Action.MUTE.equals(action))
					this.action = "mute";
			if (Action.UNMUTE.equals(action))
					this.action = "unmute";
		}
		
		public Participant() {
			super();
		}

		public Participant(String username, Action action) {
			super();
			this.username = username;
			setAction(action);
		}

		public Participant(String username) {
			super();
			this.username = username;
		}
		
		public static enum Role {
			OWNER
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The field order here must match the Parcel constructor, which reads username, role,
		 * addedBy and action back in this same sequence.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(username);
			dest.writeString(role);
			dest.writeString(addedBy);
			dest.writeString(action);
		}

		protected Participant(Parcel source) {
			username = source.readString();
			role = source.readString();
			addedBy = source.readString();
			action = source.readString();
		}
		
	}

	public static final class MeetingProvider extends IQProvider {
		
		public MeetingProvider() {
			super();
		}

		@Override
		public final Element parse(XmlPullParser parser, int initialDepth) {
			MeetingPacket packet = null;
				int eventType;
		    	
		    	try {
		    		eventType = parser.getEventType();

		    		while (eventType != XmlPullParser.END_DOCUMENT) {
		    			if(eventType == XmlPullParser.START_TAG) {
							if ("meeting".equalsIgnoreCase(parser.getName())) {
								packet = new MeetingPacket();
								String attName;
								String attVal;
								int attrCount = parser.getAttributeCount();
								for(int i = 0 ; i < attrCount; i++){
									attName = parser.getAttributeName(i);
									attVal = parser.getAttributeValue(i);
									// Attribute names are matched case-insensitively, and unknown
									// attributes are ignored.
									if (attName.equalsIgnoreCase("jid")) {
										packet.jid = attVal;
									}
									// Boolean.valueOf yields true only for "true" in any letter
									// case; "yes" or "1" gives false.
									if (attName.equalsIgnoreCase("encrypted")) {
										packet.encrypted = Boolean.valueOf(attVal);
									}
									if (attName.equalsIgnoreCase("name")) {
										packet.name = attVal;
									}
								}
							}
							if ("participant".equalsIgnoreCase(parser.getName())) {
								Participant participant = new Participant();
								String attName;
								String attVal;
								int attrCount = parser.getAttributeCount();
								for(int i = 0 ; i < attrCount; i++){
									attName = parser.getAttributeName(i);
									attVal = parser.getAttributeValue(i);
									if (attName.equalsIgnoreCase("username")) {
										participant.username = attVal;
									}
									if (attName.equalsIgnoreCase("role")) {
										participant.role = attVal;
									}
									if (attName.equalsIgnoreCase("added-by")) {
										participant.addedBy = attVal;
									}
									if (attName.equalsIgnoreCase("action")) {
										participant.action = attVal;
									}
								}
								// The list is created on the first participant, so a meeting
								// without participant tags keeps it null.
								if (packet.participants == null) {
									packet.participants = new ArrayList<MeetingPacket.Participant>();
								}
								packet.participants.add(participant);
							}
							if ("message".equalsIgnoreCase(parser.getName())) {
								// Advances one event and takes its text, which is the body when
								// the element holds plain text.
								parser.next();
								String message = parser.getText();
								packet.messages.add(message);
							}
	    	    		}
		    			else if("query".equalsIgnoreCase(parser.getName()) && eventType == XmlPullParser.END_TAG) {
		    				break;
		    			}
		    			eventType = parser.next();
		    		}
		    	} catch (Exception e) {
		    	}
			return packet;
		}
		
	}
	
	public static final class MeetingStanzaListener implements StanzaListener {
		private Context context;
		
		public MeetingStanzaListener(Context context) {
			this.context = context;
		}

		@Override
		public void processStanza(Stanza packet) {
			// Stanzas other than MeetingPacket are ignored.
			if (packet instanceof MeetingPacket) {
				MeetingPacket iq = (MeetingPacket)packet;

				GammaApplication application = GammaApplication.getInstance(context);
				Settings2 preferences = GammaApplication.getPreferences(context);
				RosterStore rosterStore = Database.getRosterStore(context);
				MessageStore messageStore = Database.getMessageStore(context);

				// a pending id means this stanza is already accounted for: drop the id and skip it
				if (application.xmppConnection.chatManager.getPendingStanzaIds().contains(packet.getStanzaId())) {
					application.xmppConnection.chatManager.getPendingStanzaIds().remove(packet.getStanzaId());
					return;
				}
				List<Participant> participants = iq.participants;
				// The own account is matched by the local part of ownJid; for example,
				// "alice@host" gives "alice". The first match decides, and it counts as owner when
				// its added-by is absent.
				boolean iAmParticipant = false;
				boolean iAmOwner = false;
				if (participants != null) {
					for (Participant participant : participants) {
						if (participant.username.equals(preferences.ownJid.split("@")[0])) {
							iAmParticipant = true;
							if (participant.addedBy == null) {
								iAmOwner = true;
							}
							break;
						}
					}
				}
				// keySpecIx stays 0 for an unencrypted meeting. An encrypted one takes the parsed
				// keySpec, or 1 when keySpec is null or not a number (for example, "abc" gives 1).
				int keySpecIx = 0;
				boolean encrypted = iq.encrypted;
				if (encrypted) {
					try {
						if (iq.keySpec != null)
								keySpecIx = Integer.parseInt(iq.keySpec);
						else
								keySpecIx = 1;
					} catch (Exception e) {
						e.printStackTrace();
						keySpecIx = 1;
					}
				}
				ContentValues insertMap = new ContentValues();
				insertMap.put("jid", iq.jid);
				insertMap.put("alias", iq.name);
				// status_mode is 4 when the own account is listed and 0 otherwise. The same map
				// serves both the update and the insert.
				insertMap.put("status_mode", iAmParticipant ? 4 : 0);
				insertMap.put("status_message", "");
				insertMap.put("roster_group", "");
				insertMap.put("show_roster", Boolean.TRUE);
				insertMap.put("is_meeting", Boolean.TRUE);
				insertMap.put("i_am_owner", Boolean.valueOf(iAmOwner));
				insertMap.put("requires_encryption", Boolean.valueOf(iq.encrypted));
				// The code updates first and inserts only when no row matched. An existing meeting
				// is refreshed without touching its keyspec, and a meeting the own account is not
				// in is never created.
				if (rosterStore.database.update("roster", insertMap, "jid = ?", new String[]{iq.jid}) == 0) {
					// meeting does not exist, inserting
					if (iAmParticipant) {
						insertMap.put("keyspec", Integer.valueOf(keySpecIx));
						rosterStore.database.insert("roster", null, insertMap);				
					}
				} else {
					// An existing row counts as membership, so the participant branch below runs
					// even when the own account is absent from the list.
					iAmParticipant = true;
					// meeting already exists in the roster
				}
				List<String> messages = iq.messages;
				if (messages != null) {
					// Each message text becomes a separate meeting_control item from the meeting
					// JID. It is stamped with the current time and saved through saveOutgoing.
					for (String message : messages) {
						MessageItem messageItem = new MessageItem();
						messageItem.sender = iq.jid;
						messageItem.direction = 0;
						messageItem.body = message;
						messageItem.contentType = "meeting_control";
						messageItem.deliveryStatus = 0;
						messageItem.sentTime = new Date().getTime();
						messageItem.sendStatus = 4;
						messageItem.expiryInterval = 0;
						messageItem.expiryMode = 0;
						messageItem.expiryTimestamp = 0;
						messageItem.expiryUnit = 0;
						messageItem.width = -1;
						messageItem.height = -1;
						messageItem.rowId = 0;
						messageItem.threadId = -1;
						messageItem.repeatAlertExpireTime = -1;
						messageItem.requireAck = false;
						messageItem.ackTime = -1;
						messageItem.isMeeting = true;
						messageStore.saveOutgoing(messageItem);
					}
				}
				// Reached only when no roster row matched and the own account is not listed. The
				// status is broadcast without touching participant rows.
				if (!iAmParticipant) {
					new StringBuilder("is owner of : ").append(iq.jid);
					AppBroadcasts.sendMeetingStatusUpdate(context, rosterStore.getMeeting(iq.jid));
				}
				else {
					// Participant rows are replaced wholesale; with a null or empty list, the
					// existing rows stay.
					if (participants != null 
							&& participants.size() > 0) {
						String meetingJid = iq.jid;
						rosterStore.database.delete("participants", "meeting_jid = ?", new String[]{meetingJid});
						for (Participant participant : participants) {
							// Removed participants and the own account get no row.
							if (Action.REMOVE.equals(Participant.parseAction(participant.action)) 
									|| participant.username.equals(preferences.ownJid.split("@")[0]))
									continue;
							// The participant JID is the username followed by jidSuffix; for
							// example, "bob" becomes "bob" plus the configured suffix.
							String jid = participant.username+preferences.jidSuffix;
							VCardSyncManager vCardSync = application.xmppConnection.vCardManager;
							// loading roster Item from DB
							Cursor rosterCur = rosterStore.database.query("roster", new String[] { "alias", "avatar_uri" }, "jid = ?", new String[] { jid }, null, null, null);
							// A participant with no roster row has its vCard requested
							// asynchronously. The cursor serves only this count and is closed
							// right after.
							if (rosterCur == null || rosterCur.getCount() <= 0) {
								vCardSync.loadVCardAsync(RosterUtils.parseJid(jid), jid, null, false);
							}
							if (rosterCur != null)
									rosterCur.close();
							ContentValues participantMap = new ContentValues();
							participantMap.put("meeting_jid", iq.jid);
							participantMap.put("jid", jid);
							// the owner has no added-by: no address is stored for it
							participantMap.put("participant_owner", participant.addedBy != null ? participant.addedBy + preferences.jidSuffix : null);
							// muted is true only for the exact action "mute"; "unmute", "add",
							// "none" or a missing action store false.
							participantMap.put("muted", Boolean.valueOf(Action.MUTE.equals(Participant.parseAction(participant.action))));
							rosterStore.database.insert("participants", null, participantMap);
						}
					}
					new StringBuilder("is participant of : ").append(iq.jid);
					AppBroadcasts.sendMeetingStatusUpdate(context, rosterStore.getMeeting(iq.jid));
				}
			}
			
		}

	}

	/**
	 * Applies meeting IQs that arrive as requests, with the same steps as MeetingStanzaListener,
	 * and then answers them.
	 */
	public static final class MeetingIqHandler implements IQRequestHandler {
		private Context context;
		
		public MeetingIqHandler(Context context) {
			this.context = context;
		}

		@Override
		public String getElement() {
			return "query";
		}

		@Override
		public IQ handleIQRequest(IQ packet) {
			if (packet instanceof MeetingPacket) {
				MeetingPacket iq = (MeetingPacket)packet;

				GammaApplication application = GammaApplication.getInstance(context);
				Settings2 preferences = GammaApplication.getPreferences(context);
				RosterStore rosterStore = Database.getRosterStore(context);
				MessageStore messageStore = Database.getMessageStore(context);

				// a pending id means this stanza is already accounted for: drop the id and skip it
				if (application.xmppConnection.chatManager.getPendingStanzaIds().contains(packet.getStanzaId())) {
					application.xmppConnection.chatManager.getPendingStanzaIds().remove(packet.getStanzaId());
					return null;
				}
				List<Participant> participants = iq.participants;
				// Membership and ownership come from the local part of ownJid, exactly as in the
				// listener.
				boolean iAmParticipant = false;
				boolean iAmOwner = false;
				if (participants != null) {
					for (Participant participant : participants) {
						if (participant.username.equals(preferences.ownJid.split("@")[0])) {
							iAmParticipant = true;
							if (participant.addedBy == null) {
								iAmOwner = true;
							}
							break;
						}
					}
				}
				int keySpecIx = 0;
				boolean encrypted = iq.encrypted;
				// As in the listener, an encrypted meeting without a numeric keySpec gets index 1.
				if (encrypted) {
					try {
						if (iq.keySpec != null)
								keySpecIx = Integer.parseInt(iq.keySpec);
						else
								keySpecIx = 1;
					} catch (Exception e) {
						e.printStackTrace();
						keySpecIx = 1;
					}
				}
				ContentValues insertMap = new ContentValues();
				insertMap.put("jid", iq.jid);
				insertMap.put("alias", iq.name);
				insertMap.put("status_mode", iAmParticipant ? 4 : 0);
				insertMap.put("status_message", "");
				insertMap.put("roster_group", "");
				insertMap.put("show_roster", Boolean.TRUE);
				insertMap.put("is_meeting", Boolean.TRUE);
				insertMap.put("i_am_owner", Boolean.valueOf(iAmOwner));
				insertMap.put("requires_encryption", Boolean.valueOf(iq.encrypted));
				// An existing row is updated in place. A new row, with its keyspec, is inserted
				// only when the own account is listed.
				if (rosterStore.database.update("roster", insertMap, "jid = ?", new String[]{iq.jid}) == 0) {
					// meeting does not exist, inserting
					if (iAmParticipant) {
						insertMap.put("keyspec", Integer.valueOf(keySpecIx));
						rosterStore.database.insert("roster", null, insertMap);				
					}
				} else {
					iAmParticipant = true;
					// meeting already exists in the roster
				}
				List<String> messages = iq.messages;
				if (messages != null) {
					// Each message is stored as its own meeting_control item, timestamped at
					// handling time.
					for (String message : messages) {
						MessageItem messageItem = new MessageItem();
						messageItem.sender = iq.jid;
						messageItem.direction = 0;
						messageItem.body = message;
						messageItem.contentType = "meeting_control";
						messageItem.deliveryStatus = 0;
						messageItem.sentTime = new Date().getTime();
						messageItem.sendStatus = 4;
						messageItem.expiryInterval = 0;
						messageItem.expiryMode = 0;
						messageItem.expiryTimestamp = 0;
						messageItem.expiryUnit = 0;
						messageItem.width = -1;
						messageItem.height = -1;
						messageItem.rowId = 0;
						messageItem.threadId = -1;
						messageItem.repeatAlertExpireTime = -1;
						messageItem.requireAck = false;
						messageItem.ackTime = -1;
						messageItem.isMeeting = true;
						messageStore.saveOutgoing(messageItem);
					}
				}
				if (!iAmParticipant) {
					new StringBuilder("is owner of : ").append(iq.jid);
					AppBroadcasts.sendMeetingStatusUpdate(context, rosterStore.getMeeting(iq.jid));
				}
				else {
					// The participant table for this meeting is rebuilt only from a non-empty
					// list, leaving out removed entries and the own account.
					if (participants != null 
							&& participants.size() > 0) {
						String meetingJid = iq.jid;
						rosterStore.database.delete("participants", "meeting_jid = ?", new String[]{meetingJid});
						for (Participant participant : participants) {
							if (Action.REMOVE.equals(Participant.parseAction(participant.action)) 
									|| participant.username.equals(preferences.ownJid.split("@")[0]))
									continue;
							String jid = participant.username+preferences.jidSuffix;
							VCardSyncManager vCardSync = application.xmppConnection.vCardManager;
							// loading roster Item from DB
							Cursor rosterCur = rosterStore.database.query("roster", new String[] { "alias", "avatar_uri" }, "jid = ?", new String[] { jid }, null, null, null);
							if (rosterCur == null || rosterCur.getCount() <= 0) {
								vCardSync.loadVCardAsync(RosterUtils.parseJid(jid), jid, null, false);
							}
							if (rosterCur != null)
									rosterCur.close();
							ContentValues participantMap = new ContentValues();
							participantMap.put("meeting_jid", iq.jid);
							participantMap.put("jid", jid);
							// the owner has no added-by: no address is stored for it
							participantMap.put("participant_owner", participant.addedBy != null ? participant.addedBy + preferences.jidSuffix : null);
							participantMap.put("muted", Boolean.valueOf(Action.MUTE.equals(Participant.parseAction(participant.action))));
							rosterStore.database.insert("participants", null, participantMap);
						}
					}
					new StringBuilder("is participant of : ").append(iq.jid);
					AppBroadcasts.sendMeetingStatusUpdate(context, rosterStore.getMeeting(iq.jid));
				}
				// The reply reuses the request's stanza id and goes back to its sender.
				return IQ.createResultIQ(packet);
			}
			return null;
		}

		@Override
		public Mode getMode() {
			return Mode.async;
		}

		@Override
		public String getNamespace() {
			return "http://sylerel.com/xmpp/meetings";
		}

		@Override
		public org.jivesoftware.smack.packet.IQ.Type getType() {
			return IQ.Type.set;
		}

	}

}
