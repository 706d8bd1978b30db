/*
 * Checks receiving-side and screen rules without a live connection. Hand-built Smack stanzas are
 * passed straight to a MessageListener, and the test then inspects the message store,
 * notifications, ChatActivity, ChatDetailActivity and the list adapters. `setUp` binds the service
 * without registering and waits until the client has created its chat and vCard managers; the mute
 * test relies on that chat manager. `message` inserts a roster row for the sender before building
 * the stanza, so the listener and `open` find a contact. The package-visible static `recycled` and
 * `row` are also used by ContactsJobTest.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.adapter.DraftAdapter;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.extension.RepeatAlert;
import com.sylerel.gamma.xmpp.listener.MessageListener;
import com.sylerel.gamma_telstra.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * J6 rules on the receiving side and in ChatActivity: the peer's stanzas are handed to the app's
 * MessageListener as the server would deliver them (no connection needed).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatRulesTest {
    /**
     * Taken from Robolectric in `setUp` before each test.
     */
    private GammaApplication app;
    /**
     * A new listener per test, built on the application after its client managers exist.
     */
    private MessageListener listener;

    @Before
    public void setUp() throws Exception {
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        // `bindService` returns the service even though no account is registered. The await below
        // is what makes the client usable.
        XMPPService service = Host.bindService();
        // not registered: the client makes its connection and managers, then fails to connect
        assertTrue(StandInServer.await(() -> service.client.chatManager != null && service.client.vCardManager != null, 10000));
        // Stanzas given to this listener are handled as if the server had delivered them, with no
        // socket involved.
        listener = new MessageListener(app);
    }

    /**
     * Two messages arrive: one whose expiration is 2 s in the future and one already 1 s in the
     * past. Only the first may be stored, and it must leave both the list and the store within 5 s
     * of the chat opening.
     */
    @Test
    public void expiringMessageIsDeletedWhenItsTimeComes() throws Exception {
        String peer = "61400000001@localhost";
        long now = System.currentTimeMillis();
        listener.processStanza(message(peer, "gone soon", new Expiration(0, now + 2000, 0, 0)));
        listener.processStanza(message(peer, "already gone", new Expiration(0, now - 1000, 0, 0)));
        RecyclerView list = open(peer).findViewById(R.id.msg_list);
        assertNotNull(row(list, "gone soon"));
        // Exactly one stored message shows that the already-expired one was never kept.
        assertEquals(1, Database.getMessageStore(app).loadMessages(peer).size());
        assertTrue(StandInServer.await(() -> row(list, "gone soon") == null
                && Database.getMessageStore(app).loadMessages(peer).isEmpty(), 5000));
    }

    @Test
    public void repeatAlertLastsUntilReadAndAcknowledgeIsRecorded() throws Exception {
        String peer = "61400000002@localhost";
        // A plain extension element carrying only the acknowledge namespace is what marks the
        // message as needing an acknowledgement.
        ExtensionElement acknowledge = StandardExtensionElement.builder("acknowledge", "http://sylerel.com/xmpp/acknowledge").build();
        // The repeat alert lasts a minute, so it is still running when the stored item is read
        // back.
        listener.processStanza(message(peer, "please confirm", new RepeatAlert(System.currentTimeMillis() + 60000), acknowledge));
        MessageItem stored = Database.getMessageStore(app).loadMessages(peer).get(0);
        assertTrue("repeat alert", stored.repeatAlertExpireTime > 0);
        assertTrue("acknowledge asked", stored.requireAck);

        ChatActivity chat = open(peer);
        TextView ack = row(chat.findViewById(R.id.msg_list), "please confirm").findViewById(R.id.ack_btn);
        assertEquals(chat.getString(R.string.label_i_acknowledge), ack.getText().toString());
        // Clicking acknowledge changes the label and, with the chat opened, must clear the repeat
        // alert to 0 and record a positive `ackTime`.
        ack.performClick();
        assertTrue(ack.getText().toString().startsWith(chat.getString(R.string.label_acknowledged)));
        stored = Database.getMessageStore(app).loadMessages(peer).get(0);
        assertEquals("read: no more repeat alert", 0, stored.repeatAlertExpireTime);
        assertTrue(stored.ackTime > 0);
    }

    /**
     * Covers three things: whitespace-only input is not sent, one message is deleted from its
     * long-press menu, and the whole conversation is cleared from ChatDetailActivity.
     */
    @Test
    public void deleteOneMessageClearTheConversationNoEmptyText() throws Exception {
        String peer = "61400000003@localhost";
        listener.processStanza(message(peer, "first"));
        listener.processStanza(message(peer, "second"));
        ChatActivity chat = open(peer);
        RecyclerView list = chat.findViewById(R.id.msg_list);

        ((TextView) chat.findViewById(R.id.user_input)).setText("   ");
        chat.findViewById(R.id.send_btn).performClick();
        // Still 2 after sending three spaces, so blank text adds nothing to the store.
        assertEquals("an empty text is not sent", 2, Database.getMessageStore(app).loadMessages(peer).size());

        row(list, "first").findViewById(R.id.msg_text).performLongClick();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        // Waits up to 2 s for the option rows to be laid out; the result is not asserted, and the
        // loop below just finds nothing if they never appear.
        StandInServer.await(() -> options.getChildCount() > 0, 2000);
        // Clicks the option whose label equals the delete string, wherever it sits in the list.
        for (int i = 0; i < options.getChildCount(); i++)
            if (((TextView) options.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(chat.getString(R.string.option_delete)))
                options.getChildAt(i).performClick();
        assertTrue(StandInServer.await(() -> row(list, "first") == null, 2000));
        assertEquals(1, Database.getMessageStore(app).loadMessages(peer).size());

        // The toolbar icon starts ChatDetailActivity for a result. Its intent is taken from the
        // shadow and built by hand.
        chat.findViewById(R.id.toolbar_icon).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatDetailActivity details = Robolectric.buildActivity(ChatDetailActivity.class, detail).setup().get();
        details.findViewById(R.id.clear_chat_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cleared chat must drop its last row in the still-open ChatActivity, not only in the
        // store.
        assertTrue(StandInServer.await(() -> row(list, "second") == null, 2000));
        assertTrue(Database.getMessageStore(app).loadMessages(peer).isEmpty());
    }

    @Test
    public void mutedChatPostsNoNotificationAndIsNotCounted() throws Exception {
        String peer = "61400000004@localhost";
        // The unread count is read first so the assertions work from this test's own baseline.
        int unread = Database.getMessageStore(app).countUnreadMessages();
        listener.processStanza(message(peer, "before"));
        assertEquals(unread + 1, Database.getMessageStore(app).countUnreadMessages());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        int id = Database.getMessageStore(app).notificationIdFor(peer);
        // One line in the conversation's notification, found by the id the message store gives for
        // this peer.
        assertEquals(1, notifications.getNotification(id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        RosterItem contact = Database.getRosterStore(app).getRosterItem(peer);
        contact.muted = true;
        app.xmppConnection.chatManager.setMuteState(contact);
        // With no connection, the mute request is held as one pending IQ instead of being sent.
        assertEquals("offline, the mute request waits for the login", 1, app.xmppConnection.chatManager.pendingIqs.size());
        listener.processStanza(message(peer, "after"));
        // The notification still has one line after the second message, so a muted chat posts
        // nothing new.
        assertEquals(1, notifications.getNotification(id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The count returns to the baseline, not baseline + 1, so the earlier unread message of
        // the now-muted chat is also no longer counted.
        assertEquals("a muted chat's messages are not counted", unread, Database.getMessageStore(app).countUnreadMessages());
    }

    /** Details: a 1-to-1 chat's mute is saved; a meeting's title keeps its "&"; a member removed and added back is no change; reused rows keep nothing of a contact. */
    @Test
    public void detailsSaveWhatWasEdited() throws Exception {
        // `stranger` never sends a message, so it gets no roster row and appears in the meeting
        // only as a member JID.
        String peer = "61400000005@localhost", other = "61400000006@localhost", stranger = "61400000007@localhost";
        listener.processStanza(message(peer, "hi"));
        listener.processStanza(message(other, "hi"));
        ChatActivity chat = open(peer);
        chat.findViewById(R.id.toolbar_icon).performClick();
        ChatDetailActivity one = Robolectric.buildActivity(ChatDetailActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // Toggling the switch and then pressing OK in the menu is what writes `muted` to the
        // roster store.
        one.findViewById(R.id.mute_switch).performClick();
        shadowOf(one).clickMenuItem(R.id.action_ok);
        assertTrue("mute not saved", Database.getRosterStore(app).getRosterItem(peer).muted);

        RosterItem meeting = new RosterItem();
        meeting.jid = "meeting9@meetings.localhost";
        // The nickname holds an escaped ampersand. The edit field must show it unescaped, yet the
        // returned item keeps the original string because the title was not edited.
        meeting.nickname = "R&amp;D";
        meeting.isMeeting = true;
        ChatDetailActivity details = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(app, ChatDetailActivity.class).putExtra("roster_item", meeting)
                .putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, new ArrayList<>(Arrays.asList(peer, other, stranger)))
                .putExtra(ChatDetailActivity.IS_MEETING_ROOM_OWNER_EXTRA, true)).setup().get();
        assertEquals("R&D", details.meetingNameEdit.getText().toString());
        RecyclerView list = details.findViewById(R.id.contact_list);
        // the row of a member who is no contact, and the add row, in a holder that showed a contact
        View strangerRow = recycled(list, 0, 2);
        assertEquals(stranger, ((TextView) strangerRow.findViewById(R.id.contact_name)).getText().toString());
        assertNull("no removal offered", shadowOf(strangerRow).getOnLongClickListener());
        // Position 3 is the add row from the comment above. It also gets no long-press listener
        // after reuse.
        assertNull(shadowOf(recycled(list, 0, 3)).getOnLongClickListener());
        // A long press on position 1 removes `other` after confirmation. The click at position 2
        // then opens the participant picker, and its result adds the same JID back.
        MeetingTest.row(list, 1).findViewById(R.id.details_contact_layout).performLongClick();
        MeetingTest.confirm();
        MeetingTest.row(list, 2).findViewById(R.id.details_contact_layout).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result_participant_jid", other));
        shadowOf(details).clickMenuItem(R.id.action_ok);
        Intent result = shadowOf(details).getResultIntent();
        assertEquals("R&amp;D", result.<RosterItem>getParcelableExtra("roster_item").nickname);
        // Removing a member and adding it back cancel out, so OK reports no new participants.
        assertTrue(result.getParcelableArrayListExtra(ChatDetailActivity.NEW_PARTICIPANTS_EXTRA).isEmpty());
    }

    /** Chat rows: a message without a content type shows as text; a meeting's notice line in a reused row shows its own text only. */
    @Test
    public void rowsShowTheirOwnText() throws Exception {
        List<MessageItem> items = new ArrayList<>();
        // Builds three incoming, same-status items with sent times 0, 1000 and 2000 ms. The first
        // has no content type; the other two are meeting notices.
        for (String body : new String[]{"untyped", "A joined", "B joined"}) {
            MessageItem item = new MessageItem();
            item.body = body;
            item.direction = 0;
            item.sendStatus = 4;
            item.sentTime = 1000L * items.size();
            item.isMeeting = !items.isEmpty();
            item.contentType = item.isMeeting ? "meeting_control" : null;
            items.add(item);
        }
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(app, R.style.GammaLightTheme));
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new com.sylerel.gamma.view.adapter.MessageAdapter(app, items, null, null));
        assertEquals("untyped", ((TextView) MeetingTest.row(list, 0).findViewById(R.id.msg_text)).getText().toString());
        // A notice row's text is read from `msg_time`. Rebinding the holder of "A joined" to
        // position 2 must show exactly "B joined".
        assertEquals("B joined", ((TextView) recycled(list, 1, 2).findViewById(R.id.msg_time)).getText().toString());
    }

    /** The drafts tray: a quick second tap on delete finds the draft gone; an image in a voice note's place keeps its colours. */
    @Test
    public void draftsTray() throws Exception {
        String peer = "61400000008@localhost";
        listener.processStanza(message(peer, "hi"));
        ChatActivity chat = open(peer);
        // Installed before the attach flow so the picked image can be handled.
        Host.installMediaScanner();
        chat.findViewById(R.id.attach_btn).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // The content resolver returns a 64×48 JPEG for the picked URI, so the draft can be built
        // from real image bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(MediaTest.jpeg(64, 48)));
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        RecyclerView tray = chat.findViewById(R.id.draft_list);
        assertTrue(StandInServer.await(() -> tray.getChildCount() == 1, 2000));
        View delete = tray.getChildAt(0).findViewById(R.id.delete_draft_btn);
        delete.performClick();
        // The second quick tap lands after the draft is already gone. It must neither fail nor
        // remove anything else, leaving the adapter at 0 items.
        delete.performClick();
        assertEquals(0, tray.getAdapter().getItemCount());

        MessageItem audio = new MessageItem(), image = new MessageItem();
        audio.contentType = "audio/aac";
        image.contentType = "image/jpeg";
        image.payload = MediaTest.jpeg(8, 8);
        // A fresh DraftAdapter with an audio draft at 0 and an image at 1. `recycled` moves from
        // the voice note's row to the image's row.
        tray.setAdapter(new DraftAdapter(chat, new ArrayList<>(Arrays.asList(audio, image)), null));
        // No colour filter on the thumbnail means nothing set for the voice note carried over to
        // the image.
        assertNull(((ImageView) recycled(tray, 0, 1).findViewById(R.id.draft_thumbnail)).getColorFilter());
    }

    /** The row at position to, bound in the holder of the row at position from as the list takes it back from its pool (a new one for another view type). */
    static View recycled(RecyclerView list, int from, int to) {
        // Imitates recycling by hand: binds position `from`, returns its holder to the pool, then
        // asks the pool for a holder of `to`'s view type and binds `to` in it. For example, with
        // matching types `recycled(list, 0, 2)` rebinds the very holder that showed row 0.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        list.getRecycledViewPool().putRecycledView(holder);
        RecyclerView.ViewHolder reused = list.getRecycledViewPool().getRecycledView(adapter.getItemViewType(to));
        // The pool keeps holders by view type, so it returns null when `to` has a different type
        // than `from`, and a new holder is created.
        if (reused == null) reused = adapter.createViewHolder(list, adapter.getItemViewType(to));
        adapter.bindViewHolder(reused, to);
        return reused.itemView;
    }

    @Test
    public void messageSentFromOwnOtherDeviceIsStoredAsSent() throws Exception {
        String peer = "61400000009@localhost";
        // Carbons are recognised against the account's own JID, which the test sets directly
        // because no registration ran.
        app.preferences.ownJid = "61411111111@localhost"; // as registration sets it
        Message sent = message(peer, "from my tablet");
        sent.setTo(JidCreate.from(peer));
        sent.setFrom(JidCreate.from("61411111111@localhost/tablet"));
        // The outer stanza comes from the bare own JID to this device's resource and carries the
        // original message forwarded as a sent carbon.
        Message carbon = new Message(JidCreate.from("61411111111@localhost/soprano"), Message.Type.chat);
        carbon.setFrom(JidCreate.from("61411111111@localhost"));
        carbon.addExtension(new CarbonExtension(CarbonExtension.Direction.sent, new Forwarded(sent)));
        listener.processStanza(carbon);
        MessageItem stored = Database.getMessageStore(app).loadMessages(peer).get(0);
        assertEquals("from my tablet", stored.body);
        // Stored under the peer's conversation with direction 1, as the assertion labels outgoing
        // messages.
        assertEquals("sent by this account", 1, stored.direction);
    }

    /** A chat message from the peer's phone (a contact, as the roster sync stores one), as the server hands it on. */
    private Message message(String from, String body, ExtensionElement... extensions) throws Exception {
        // Inserts a minimal roster row (jid, alias, shown) only when none exists, so several
        // messages from one sender create one contact.
        ContentValues contact = new ContentValues();
        contact.put("jid", from);
        contact.put("alias", from);
        contact.put("show_roster", 1);
        if (Database.getRosterStore(app).getRosterItem(from) == null) Database.getRosterStore(app).database.insert("roster", null, contact);
        // Addressed to the account's full JID and sent from the peer's full JID, as the server
        // would hand on a one-to-one chat message.
        Message message = new Message(JidCreate.from("61411111111@localhost/soprano"), Message.Type.chat);
        message.setFrom(JidCreate.from(from + "/soprano"));
        message.setBody(body);
        for (ExtensionElement extension : extensions) message.addExtension(extension);
        return message;
    }

    private ChatActivity open(String peer) throws Exception {
        // The chat gets the roster item as currently stored, so earlier changes such as mute are
        // included.
        Intent open = new Intent(app, ChatActivity.class).putExtra("roster_item", Database.getRosterStore(app).getRosterItem(peer));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Gives the new activity about 200 ms in StandInServer.await before it is returned, so the
        // tests below find its list already filled.
        StandInServer.await(() -> false, 200);
        return chat;
    }

    /**
     * Same matching as ChatJobTest's helper: only attached rows whose `msg_text` is visible and
     * equal to the text.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.msg_text);
            if (shown.getVisibility() == View.VISIBLE && text.contentEquals(shown.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
