/*
 * Runs one long chat session through ChatActivity against a StandInServer. It registers the app's
 * account, waits for the client to come online and for the peer's public key to reach the roster,
 * then works through sending, receipts, expiry, typing notices, incoming text, sending while
 * offline, and a message to several recipients. The Peer objects play the other phones: their
 * `messages` and `files` queues are drained by the private `await`, and `row`/`status` read the
 * attached RecyclerView children to see what the screen shows. The steps share one server, one
 * chat activity and one list, so each step relies on the state the earlier ones left.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.lib.chipsInput.ChipsInput;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma.xmpp.extension.ComposingExtension;
import com.sylerel.gamma.xmpp.extension.ReceiptExtension;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;
import com.sylerel.gamma_telstra.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6: a chat with another user's phone through ChatActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatJobTest {

    /**
     * A single test because every step builds on the connection, roster and open chat from the
     * step before it.
     */
    @Test
    public void chatWithPeer() throws Exception {
        GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();
        // Try-with-resources closes the server when the test ends, including when an assertion
        // throws.
        try (StandInServer server = new StandInServer()) {
            server.configure(app);
            // Both peers exist before the app's service is bound. `other` only matters in the
            // meeting step near the end.
            Peer peer = new Peer(server, "61422222222");
            Peer other = new Peer(server, "61433333333");
            XMPPService service = Host.bindService();
            Phone.register(server, "61411111111");
            assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
            RosterStore roster = Database.getRosterStore(app);
            // The roster item is read once for the ChatActivity intent below, so it must already
            // carry the peer's public key. Without it the later `decrypt` on the peer side could
            // not work.
            assertTrue("no key from the peer's vCard", StandInServer.await(() -> roster.getRosterItem(peer.jid()) != null
                    && roster.getRosterItem(peer.jid()).publicKey != null, 20000));

            Intent open = new Intent(app, ChatActivity.class).putExtra("roster_item", roster.getRosterItem(peer.jid()));
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
            RecyclerView list = chat.findViewById(R.id.msg_list);
            ((TextView) chat.findViewById(R.id.user_input)).setText("hello peer");
            // Typing text alone must produce a chat-state stanza. `await` takes the peer's next
            // message, so this holds only if the composing notice is the first stanza the peer
            // receives.
            assertTrue("typing not told", await(peer.messages).hasExtension(ChatStateExtension.NAMESPACE));
            chat.findViewById(R.id.send_btn).performClick();
            // Each entry in `peer.files` is an array: index 0 is the FileTransferInitiation offer
            // and index 1 the encrypted bytes, as `decrypt` reads them.
            Object[] file = await(peer.files);
            FileTransferInitiation offer = (FileTransferInitiation) file[0];
            assertEquals("text/plain", offer.getMimeType());
            assertEquals("hello peer", decrypt(peer, file));
            assertTrue(StandInServer.await(() -> row(list, "hello peer") != null, 5000));

            // the peer's receipts change the status shown
            String me = "61411111111@localhost";
            // Receipt status 3 must turn the row's status into the delivered text, and status 4
            // into the read text, as the two awaits below check.
            peer.receipt(me, offer.getSessionID(), 3);
            assertTrue(StandInServer.await(() -> status(list, "hello peer").equals(chat.getString(R.string.stateDelivered)), 10000));
            peer.receipt(me, offer.getSessionID(), 4);
            assertTrue(StandInServer.await(() -> status(list, "hello peer").equals(chat.getString(R.string.stateRead)), 10000));

            // with an expiry chosen (1 second after delivery) the message says so, and is deleted when its time comes
            chat.findViewById(R.id.expiry_btn).performClick();
            // The dialog shown by the expiry button is the latest one, so its spinner and buttons
            // are reached through it.
            AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
            ((Spinner) expiry.findViewById(R.id.expiry_interval_spinner)).setSelection(3);
            expiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The expiry button's selected state is how the chat screen shows that an expiry is
            // active.
            assertTrue(StandInServer.await(() -> chat.findViewById(R.id.expiry_btn).isSelected(), 2000));
            ((TextView) chat.findViewById(R.id.user_input)).setText("self-destruct");
            chat.findViewById(R.id.send_btn).performClick();
            // `offer` is replaced by the new transfer so that the receipt below refers to this
            // message's session and not the first one.
            offer = (FileTransferInitiation) await(peer.files)[0];
            assertEquals(3, offer.expiration.mode);
            assertTrue(StandInServer.await(() -> row(list, "self-destruct") != null, 5000));
            peer.receipt(me, offer.getSessionID(), 3);
            // Once the delivery receipt for the expiring message arrives, its row must vanish
            // within 5 s.
            assertTrue(StandInServer.await(() -> row(list, "self-destruct") == null, 5000));
            chat.findViewById(R.id.expiry_btn).performClick();
            // The neutral button clears the chosen expiry, so later messages in this test go out
            // without one.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(StandInServer.await(() -> !chat.findViewById(R.id.expiry_btn).isSelected(), 2000));

            // typing shows and hides
            View typing = chat.findViewById(R.id.composing_layout);
            // Built by hand and sent over the peer's own connection to the bare account JID, so
            // only a composing extension and no body arrives.
            Message composing = new Message(JidCreate.from(me), Message.Type.chat);
            composing.addExtension(new ComposingExtension());
            peer.connection.sendStanza(composing);
            assertTrue(StandInServer.await(() -> typing.getVisibility() == View.VISIBLE, 10000));
            // No further stanza is sent, so the indicator has to hide on its own within 8 s.
            assertTrue(StandInServer.await(() -> typing.getVisibility() == View.GONE, 8000));

            // the peer's text arrives encrypted, is stored, decrypted, shown and receipted
            String id = peer.sendText(me, "hello app");
            assertTrue(StandInServer.await(() -> row(list, "hello app") != null, 20000));
            ReceiptExtension receipt;
            // Drains the peer's queue, skipping chat states and other stanzas, until a status-3
            // receipt for this id arrives. Each `await` fails the test after 30 s of silence.
            do receipt = await(peer.messages).getExtension(ReceiptExtension.ELEMENT, ReceiptExtension.NAMESPACE);
            while (receipt == null || !id.equals(receipt.packetId) || receipt.status != 3);

            // written while offline, it goes out after login
            server.post("/admin/drop?user=61411111111", "");
            // The admin drop cuts the account's connection. The test waits until the client no
            // longer reports ONLINE before typing.
            assertTrue(StandInServer.await(() -> service.client.connectionState != ConnectionState.ONLINE, 10000));
            ((TextView) chat.findViewById(R.id.user_input)).setText("while away");
            chat.findViewById(R.id.send_btn).performClick();
            // Composed while disconnected, the message must show the pending status instead of
            // failing.
            assertTrue(StandInServer.await(() -> status(list, "while away").equals(chat.getString(R.string.statePending)), 5000));
            // The peer receiving this file shows that the app logged in again and sent the queued
            // message.
            file = await(peer.files);
            assertEquals("while away", decrypt(peer, file));

            // a new message to several recipients goes through a meeting
            ArrayList<RosterItem> contacts = new ArrayList<>(roster.getRoster());
            // Opening with a list of roster items instead of a single `roster_item` starts a new
            // message whose recipients are picked as chips.
            ChatActivity compose = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                    .putParcelableArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, contacts)).setup().get();
            ChipsInput chips = compose.findViewById(R.id.chips_input);
            chips.addChip(roster.getRosterItem(peer.jid()));
            chips.addChip(roster.getRosterItem(other.jid()));
            ((TextView) compose.findViewById(R.id.user_input)).setText("hello both");
            compose.findViewById(R.id.send_btn).performClick();
            // Each recipient must get the text from an address starting with `meeting`, which
            // shows it went through a meeting room and not one-to-one.
            for (Peer member : new Peer[]{peer, other})
                assertTrue(hears(member, "hello both").getFrom().toString().startsWith("meeting"));

            // unconfirmed, it waits for the next login; sent again and still unconfirmed, it fails and is resent on demand
            RecyclerView meeting = compose.findViewById(R.id.msg_list);
            // If no confirmation comes, the row takes the temporary-failure status within 20 s.
            assertTrue(StandInServer.await(() -> status(meeting, "hello both").equals(compose.getString(R.string.stateFailedTemp)), 20000));
            // The forced reconnect leads to a second send, which both members receive again.
            server.post("/admin/drop?user=61411111111", "");
            hears(peer, "hello both");
            hears(other, "hello both");
            // After that second send also goes unconfirmed, the resend button on the row becomes
            // visible.
            assertTrue(StandInServer.await(() -> row(meeting, "hello both").findViewById(R.id.chat_resend).getVisibility() == View.VISIBLE, 20000));
            row(meeting, "hello both").findViewById(R.id.chat_resend).performClick();
            hears(peer, "hello both");
            hears(other, "hello both");
        }
    }

    /** Waits for the member to receive this text (other stanzas are skipped). */
    private static Message hears(Peer member, String text) throws Exception {
        // Takes messages off the member's queue, discarding any whose body differs, and returns
        // the first match. Each wait is bounded by `await`'s 30 s.
        Message received;
        do received = await(member.messages);
        while (!text.equals(received.getBody()));
        return received;
    }

    /** The peer decrypts a received text with the app's own cipher suite. */
    private static String decrypt(Peer peer, Object[] file) {
        // `encryptedKey` is Base64 text. It is decoded and passed with the ciphertext from index 1
        // and the peer's private key to the app's own cipher suite, and the plaintext is read as
        // UTF-8.
        FileTransferInitiation offer = (FileTransferInitiation) file[0];
        return new String(KeyManager.createCipherSuite(2).decryptSymmetricPayload(Base64.decode(offer.encryptedKey, Base64.DEFAULT),
                (byte[]) file[1], peer.keys.getPrivate()), StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty string when no row matches, so the `equals` calls inside await lambdas get
     * a non-null value while the row is still missing.
     */
    private static String status(RecyclerView list, String text) {
        View row = row(list, text);
        return row == null ? "" : ((TextView) row.findViewById(R.id.msg_status)).getText().toString();
    }

    /**
     * Polls for up to 30 s. Each round spends about 100 ms in StandInServer.await with a condition
     * that never holds, then waits up to 100 ms on the queue. A blocking queue holds no nulls, so
     * null means nothing arrived yet.
     */
    private static <T> T await(java.util.concurrent.BlockingQueue<T> queue) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        T next = null;
        while (next == null && System.currentTimeMillis() < end) {
            StandInServer.await(() -> false, 100);
            next = queue.poll(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("nothing arrived", next != null);
        return next;
    }

    /** The shown row whose text is the given one. */
    private static View row(RecyclerView list, String text) {
        // Only children currently attached to the RecyclerView are searched, so a row scrolled out
        // of the layout is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.msg_text);
            if (shown.getVisibility() == View.VISIBLE && text.contentEquals(shown.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
