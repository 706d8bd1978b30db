/*
 * Handles each incoming Message stanza. It builds a MessageItem that starts as a plain-text
 * inbound item, and drops the stanza if its packet id is already stored. The stanza then leaves at
 * the first case that matches: a remote-wipe extension deletes stored chats, a composing chat
 * state becomes a local broadcast, an already stored or already expired message only gets a
 * receipt, and an error stanza marks the stored chat and may post a notification. Carbon copies
 * from the own account are unwrapped to the forwarded message. For sent copies the partner becomes
 * the sender and the direction turns outgoing. Messages with a body are saved, queued for expiry
 * when inbound, and acknowledged; any exception is logged and the stanza dropped.
 */
package com.sylerel.gamma.xmpp.listener;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.ContactInfo;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.util.TimeUtils;
import com.sylerel.gamma.xmpp.chat.ChatManager;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.extension.RemoteWipeExtension;
import com.sylerel.gamma.xmpp.extension.RepeatAlert;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public final class MessageListener implements StanzaListener {
	private Context context;
	private static MessageStore messageStore;
	private static RosterStore contactStore;
	private ChatManager chatManager;
	private GammaApplication application;

	@Override
	public final void processStanza(Stanza packet) {
		try {
			if (packet instanceof Message) {
				Message message = (Message) packet;
				MessageItem toMessageItem = new MessageItem();
				String from = message.getFrom().toString();
				// The resource after "/" is dropped and the rest lower-cased, so
				// "Alice@host/phone" becomes "alice@host"; this bare key is used for every store
				// lookup and wipe below.
				String sender = from.split("/")[0];
				sender = sender.toLowerCase();
				toMessageItem.sender = sender;
				// Direction 0 is the inbound default; only a sent carbon later changes it to 1.
				toMessageItem.direction = 0;
				toMessageItem.packetId = message.getStanzaId();
				toMessageItem.expiryInterval = 0;
				toMessageItem.expiryUnit = 0;
				toMessageItem.expiryTimestamp = 0;
				toMessageItem.expiryMode = 0;
				toMessageItem.contentType = "text/plain";
				
				// The lookup by stanza id comes before any extension handling, so a stanza whose
				// id is already known has no effect at all, not even a wipe.
				if (messageStore.findChatId(toMessageItem.packetId) != -1) {
					return; // a duplicate chat
				}
				

				ExtensionElement acknowledge = message.getExtension(
						"acknowledge",
						"http://sylerel.com/xmpp/acknowledge");
				// Only whether the acknowledge element is present matters; nothing inside it is
				// read.
				toMessageItem.requireAck = acknowledge != null;

				RemoteWipeExtension wipeExtension = 
						(RemoteWipeExtension) message.getExtension("wipe",
								"http://sylerel.com/xmpp/remote-wipe");

				if (wipeExtension != null) {
					final String target = wipeExtension.target;
					// "all" wipes every chat with the sender, otherwise only the given one
					final String packetId = target.equalsIgnoreCase("all") ? null : target;
					String selection = "jid = ?";
					String[] selectionArgs;
					if (packetId != null) {
						selection = "jid = ?" + " AND pid = ?";
						selectionArgs = new String[] { sender, packetId };
					} else {
						selectionArgs = new String[] { sender };
					}
					// Reads pid and file_uri of the chats rows for this sender, narrowed to one
					// pid when a single target was given.
					Cursor cursor = messageStore.database.query("chats",
							new String[] { "pid", "file_uri" }, selection,
							selectionArgs, null, null, null);
					// Several rows can share one pid; the map keeps the first file_uri seen for
					// each pid, so each message is deleted once with one file reference.
					Map<String, String> files = new HashMap<>();
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								String pid = cursor.getString(cursor.getColumnIndex("pid"));
								String fileUri = cursor.getString(cursor.getColumnIndex("file_uri"));
								if (!files.containsKey(pid)) {
									files.put(pid, fileUri);
								}
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
					for (String pid : files.keySet()) {
						messageStore.deleteMessage(sender, pid, files.get(pid));
					}
					// A wipe stanza is never stored or acknowledged itself.
					return;
				}

				String recipient = "";
				String messageId = "";
				String caption = "";

				// For meeting senders, recipient, message id and caption come from the contact
				// info looked up by the full from address, resource included; otherwise all three
				// stay empty strings.
				toMessageItem.isMeeting = TimeUtils.isMeetingMessage(sender);
				if (toMessageItem.isMeeting) {
					ContactInfo contactInfo = contactStore
							.getContactInfo(from);
					recipient = contactInfo.recipient;
					messageId = contactInfo.messageId;
					caption = contactInfo.caption;
					toMessageItem.isMeeting = true;
				}

				toMessageItem.recipient = recipient;
				toMessageItem.messageId = messageId;
				toMessageItem.caption = caption;

				// A "received" or a "sent" carbon element (a copy of a message this account received
				// or sent on another device), taken only from the own account; deliveryStatus 1
				// marks such a copy.
				final CarbonExtension carbonCopy = sender.equalsIgnoreCase(application.preferences.ownJid)
						? CarbonExtension.from(message) : null;
				
				toMessageItem.deliveryStatus = carbonCopy != null ? 1
						: 0;
				
				DelayInformation delay = DelayInformationManager.getDelayInformation(message);

				if (carbonCopy != null) {
					final Forwarded forwarded = carbonCopy.getForwarded();
					// For a carbon, the stamp on the forwarded wrapper replaces the outer stanza's
					// delay, so sentTime tracks the original send; with no stamp at all the local
					// clock is used.
					delay = forwarded.getDelayInformation();
				}

				toMessageItem.sentTime = delay != null ? delay.getStamp()
						.getTime() : System.currentTimeMillis();

				// The element name is the composing state's name, so only a composing chat state
				// matches this lookup.
				ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatState.composing.name(), "http://jabber.org/protocol/chatstates");
				if (chatState != null) {
					// The old composing entry is removed before a new one is broadcast with
					// placeholder values (-1 times and sizes, row 0); the state is never saved.
					AppBroadcasts.sendDeleteComposingMessage(context, toMessageItem);
					toMessageItem.sendStatus = 5;
					toMessageItem.sentTime = System.currentTimeMillis();
					toMessageItem.ackTime = -1;
					toMessageItem.width = -1;
					toMessageItem.height = -1;
					toMessageItem.rowId = 0;
					toMessageItem.threadId = -1;
					toMessageItem.groupId = 0;
					Intent intent = new Intent("broadcast_add_composing_message");
					intent.putExtra("message_item", toMessageItem);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					return;
				}

				// Check if we have this message
				if (messageStore.hasChat(sender, message.getStanzaId())) {
					// A message already stored for this sender and stanza id is acknowledged again
					// with status 3 but not stored a second time.
					chatManager.sendReceipt(toMessageItem, 3);
					return;
				}

				
				final String threadId = message.getThread();
				
				if (threadId != null && !threadId.isEmpty()) {
					messageStore.clearThreadTail(sender, threadId);
				}

				if (carbonCopy != null) {
					new StringBuilder("carbon: ").append(carbonCopy.toXML(null));

					// From here on, message is the forwarded stanza, so body, type and extensions
					// are read from the copy; the chat-state and stored-message checks above used
					// the outer stanza.
					message = (Message) carbonCopy.getForwarded()
							.getForwardedStanza();

					final CarbonExtension.Direction direction = carbonCopy.getDirection();
					if (direction == CarbonExtension.Direction.sent) {
						// For a sent copy the conversation partner is the "to" address, cut to its
						// bare form and lower-cased the same way as the sender above.
						sender = message.getTo().toString().split("/")[0];
						sender = sender.toLowerCase();
						toMessageItem.direction = 1;
					} else {
						final DeliveryReceipt receipt = (DeliveryReceipt) message
								.getExtension(DeliveryReceipt.ELEMENT,
										DeliveryReceipt.NAMESPACE);
						if (receipt != null) {
							new StringBuilder("got CC'ed delivery receipt for ")
									.append(receipt.getId());
							// A receipt inside a received copy sets status 2 on the message it
							// refers to.
							messageStore.markRead(receipt.getId(), 2);
						}
					}
				}

				toMessageItem.body = message.getBody();

				if (message.getType() == Message.Type.error) {
					// markRead returns the number of rows changed, so a notification is posted
					// only when a stored message had this stanza id; error stanzas are never
					// saved.
					if (messageStore.markRead(message.getStanzaId(), 3) > 0) {
						NotificationHelper.postMessageNotification(
								context, toMessageItem.sender, message.getError().toString());
					}
					return;
				}

				// Stanzas without a body, such as bare receipts, stop here after any carbon
				// receipt handling above.
				if (toMessageItem.body == null) {
					return;
				}

				if (message.getType() == Message.Type.error) {
					toMessageItem.deliveryStatus = 3;
				}

				Expiration expiration = (Expiration) message.getExtension(
						"expires", "http://sylerel.com/xmpp/expiry");

				if (expiration != null) {
					toMessageItem.expiryMode = expiration.mode;
					toMessageItem.expiryTimestamp = expiration.expiresAt;
					toMessageItem.expiryInterval = expiration.interval;
					toMessageItem.expiryUnit = expiration.unit;

					// An expiresAt of 0 means there is no absolute expiry. A time already before
					// the current clock discards the message, and an inbound one still gets a
					// status 3 receipt so the sender is answered.
					if (toMessageItem.expiryTimestamp > 0
							&& toMessageItem.expiryTimestamp < new Date().getTime()) {
						if (toMessageItem.direction == 0) {
							chatManager.sendReceipt(toMessageItem, 3);
						}
						return;
					}
				}

				RepeatAlert repeatAlert = (RepeatAlert) message.getExtension(
						"repeat-alert", "http://sylerel.com/xmpp/repeat-alert");
				
//repeat this message
				if (repeatAlert != null) {
					final long expireTime = repeatAlert.expireTime;
					// Takes the smaller of expireTime and expiresAt when an expiration with an expiry
					// time exists; for example, expireTime 60000 and expiresAt 30000 give 30000. A
					// result of -1 skips the scheduled end.
					final long alertEnd = expiration != null && expiration.expiresAt > 0 && expireTime > expiration.expiresAt
							? expiration.expiresAt : expireTime;
					toMessageItem.repeatAlertExpireTime = alertEnd;
					if (toMessageItem.repeatAlertExpireTime != -1) {
						chatManager.scheduleRepeatAlertEnd(
								toMessageItem.repeatAlertExpireTime, toMessageItem.packetId);
					}

				}

				// Any composing indicator is removed before the real message is stored.
				AppBroadcasts.sendDeleteComposingMessage(context, toMessageItem);

				// The sender is set again because a sent carbon changed the local sender after the
				// item was first filled.
				toMessageItem.sender = sender;
				toMessageItem.sendStatus = 3;

				messageStore.saveIncoming(toMessageItem);

				if (toMessageItem.direction == 0) {
					// Only inbound messages are queued for expiry (when they carry an absolute
					// time) and acknowledged; outgoing carbons are just stored.
					if (toMessageItem.expiryTimestamp > 0) {
						chatManager.queueExpiry(toMessageItem,
								toMessageItem.expiryTimestamp);
					}
					chatManager.sendReceipt(toMessageItem, 3);
				}

			}
			return;
		} catch (Exception ex) {
			// Every failure, including a missing store or null field, ends processing of this
			// stanza with a log entry only.
			Log.e("XMPPMessageListener",
					"failed to process packet:",
					ex.fillInStackTrace());
		}
	}

	/**
	 * The chat manager is read from the application's XMPP connection, so that connection must
	 * exist first. The stores are static fields, so each new listener replaces them for all
	 * instances.
	 */
	public MessageListener(Context ctx) {
		context = ctx;
		application = GammaApplication.getInstance(context);
		contactStore = Database.getRosterStore(context);
		messageStore = Database.getMessageStore(context);
		chatManager = application.xmppConnection.chatManager;
		
	}
}
