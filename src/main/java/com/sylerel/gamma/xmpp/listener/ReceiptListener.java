/*
 * Applies the app's own delivery receipts to stored messages. When a Message carries the receipt
 * extension, a status-2 receipt with a delay stamp first rewrites the date of the chats rows with
 * that packet id. Then the stored message is loaded, given the sender's resource as its recipient,
 * and set to the receipt's status. Stanzas without the extension are ignored.
 */
package com.sylerel.gamma.xmpp.listener;

import android.content.ContentValues;
import android.content.Context;

import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.xmpp.extension.ReceiptExtension;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class ReceiptListener implements StanzaListener {
	private Context context;
	private static final String TAG = "e";

	private static MessageStore database;

	public ReceiptListener(Context context) {
		this.context = context;
		database = Database.getMessageStore(this.context);
	}

	/**
	 * Tries the current delay element first, then the legacy "jabber:x:delay" one; returns null
	 * when neither is present.
	 */
	private static DelayInformation getDelayInformation(Stanza packet) {
		DelayInformation delay = (DelayInformation) packet.getExtension(
				DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
		try {
			if (null == delay) {
				// legacy delayed delivery
				delay = (DelayInformation) packet.getExtension(
						"x",
						"jabber:x:delay");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return delay;
	}

	@Override
	public void processStanza(Stanza packet) {
		if (packet instanceof Message) {
			ReceiptExtension delivery;
			delivery = (ReceiptExtension) packet
					.getExtension("receipt", "http://sylerel.com/xmpp/receipts");
			if (delivery != null) {
				new StringBuilder("got delivery receipt for ").append(delivery.toXML(null));
				final DelayInformation delay = getDelayInformation(packet);

				// Only a status-2 receipt that carries a stamp rewrites the stored date, and only
				// when the receipt names a packet id.
				if (delay != null && delivery.status == 2) {
					final String packetId = delivery.packetId;
					final long time = delay.getStamp().getTime();
					if (packetId != null) {
						ContentValues values = new ContentValues();
						values.put("date", Long.valueOf(time));
						database.database.update("chats", values, "pid = ? ",
								new String[] { packetId });
					}
				}

				MessageItem item = database
						.findMessageByPacketId(delivery.packetId);
				try {
					// Index 1 is the resource after "/"; a bare from address throws here, the
					// exception is caught, and the recipient keeps its loaded value.
					item.recipient = packet.getFrom().toString()
							.split("/")[1];

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				database.updateStatus(item, delivery.status);
				return;
			}
		}
	}
}
