/*
 * Runs a meeting from its owner's side from start to finish. The static helpers row, next,
 * confirm, details and back are also used by MeetingMemberTest: they bind a list row, wait for a
 * message with a body, press a dialog's OK, open a chat's details screen and hand its result back
 * to the chat. After the meeting is made it checks chat fan-out, per-member receipts and a file
 * sent to each member. The owner then renames, mutes and removes a member, clones the meeting,
 * adds the member back and deletes it. Each details change must be handed back with back() before
 * the server log or roster store is checked.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.MessageStatus;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;
import com.sylerel.gamma_telstra.R;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeetingTest extends StandInTest {
    static final String ME = "61451111111", A = "61451111112", B = "61451111113";
    /** The list's row at the position, as its adapter binds it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The next message with a body that the peer receives. */
    static Message next(Peer peer) throws Exception {
        Message m;
        // Messages with no body are skipped; poll gives null after 20 seconds with nothing queued,
        // which ends the loop and fails the assertion.
        while ((m = peer.messages.poll(20, TimeUnit.SECONDS)) != null && m.getBody() == null) { }
        assertNotNull("no message", m);
        return m;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // In PAUSED looper mode, work posted by the click does not run until the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The details screen that the chat opens for its header, as the chat passes it on. */
    static ChatDetailActivity details(ChatActivity chat) {
        chat.openChatDetail();
        // openChatDetail starts the details screen for a result; Host.delivered turns that
        // recorded intent into the one the details screen is built from.
        return Robolectric.buildActivity(ChatDetailActivity.class, Host.delivered(shadowOf(chat).getNextStartedActivityForResult().intent)).setup().get();
    }

    /** Back in the chat with the details screen's result. */
    static void back(ChatActivity chat, ChatDetailActivity details) {
        // The details screen's result code and intent go to the chat, so the chat reacts to the
        // edits made on it.
        shadowOf(chat).receiveResult(new Intent(chat, ChatDetailActivity.class), shadowOf(details).getResultCode(), Host.delivered(shadowOf(details).getResultIntent()));
    }

    private ChatActivity chat(RosterItem item) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("roster_item", item)).setup().get();
    }

    /** J8: a meeting made from a chat's details reaches its members; its chat, files and receipts go through the server's fan-out; the owner renames, mutes, removes and adds members, clones and deletes it. */
    @Test
    public void ownerMakesAndRunsAMeeting() throws Exception {
        XMPPService service = Host.bindService();
        try (Peer a = new Peer(server, A); Peer b = new Peer(server, B)) {
            Phone.register(server, ME);
            Host.installMediaScanner();
            assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
            RosterStore roster = Database.getRosterStore(app);
            assertTrue(StandInServer.await(() -> roster.getRosterItem(a.jid()) != null && roster.getRosterItem(b.jid()) != null, 20000));

            // the chat with A: its details start a meeting with A; B is picked from the contacts
            ChatDetailActivity one = details(chat(roster.getRosterItem(a.jid())));
            // In the one-to-one chat's details, row 1 starts creating a meeting; the test relies
            // on that position.
            row(one.findViewById(R.id.contact_list), 1).findViewById(R.id.details_contact_layout).performClick();
            CreateMeetingActivity create = Robolectric.buildActivity(CreateMeetingActivity.class, Host.delivered(shadowOf(one).getNextStartedActivity())).setup().get();
            // Row 1 of the create screen opens the contact picker for a result.
            row(create.findViewById(R.id.contact_list), 1).findViewById(R.id.details_contact_layout).performClick();
            Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
            RosterActivity contacts = Robolectric.buildActivity(RosterActivity.class, pick).setup().get();
            row(contacts.findViewById(R.id.contact_list), contacts.contactJids.indexOf(b.jid())).findViewById(R.id.details_contact_layout).performClick();
            // The picker's result is handed back to the create screen by hand, the same way back()
            // does for details.
            shadowOf(create).receiveResult(pick, shadowOf(contacts).getResultCode(), Host.delivered(shadowOf(contacts).getResultIntent()));
            android.widget.EditText name = create.findViewById(R.id.meeting_name_et);
            // A leading space is rejected: the name gets the meeting_empty_title error and nothing
            // is created.
            name.setText(" Planning"); // a title starts with a letter or digit
            shadowOf(create).clickMenuItem(R.id.action_ok);
            assertEquals(app.getString(R.string.meeting_empty_title), name.getError().toString());
            name.setText("Planning");
            shadowOf(create).clickMenuItem(R.id.action_ok);
            // Pending fragment transactions are run so that the progress dialog exists before its
            // cancelable flag is read.
            create.getSupportFragmentManager().executePendingTransactions();
            assertFalse("the progress can be dismissed", shadowOf(create.progressDialog.getDialog()).isCancelable());
            Intent opened = Phone.awaitStarted(ChatActivity.class, 30000);
            RosterItem meeting = Host.delivered(opened).getParcelableExtra("roster_item");
            assertEquals("meeting1@meetings.localhost", meeting.jid);
            // The log lists the owner, A and B once, so the picked contact B was added along with
            // A.
            assertEquals(1, server.logCount("meeting meeting1@meetings.localhost [" + ME + ", " + A + ", " + B + "]"));

            // meeting chat: the server fans out from meeting/<sender>; A's answer shows in the app
            ChatActivity chat = chat(meeting);
            chat.userInput.setText("hello all");
            chat.findViewById(R.id.send_btn).performClick();
            Message atA = next(a), atB = next(b);
            // A sees the message come from the meeting's JID with the sender's number as resource.
            assertEquals("meeting1@meetings.localhost/" + ME, atA.getFrom().toString());
            assertEquals("hello all", atB.getBody());
            Message answer = new Message(JidCreate.from(meeting.jid), Message.Type.chat);
            answer.setBody("hi from A");
            a.connection.sendStanza(answer);
            assertTrue("no answer shown", StandInServer.await(() -> chat.messages.size() == 2 && "hi from A".equals(chat.messages.get(1).body), 20000));
            // On the incoming message, recipient holds A's number.
            assertEquals(A, chat.messages.get(1).recipient);
            // receipts per participant: A has it delivered, B has read it
            a.receipt(meeting.jid + "/" + ME, atA.getStanzaId(), 3);
            b.receipt(meeting.jid + "/" + ME, atB.getStanzaId(), 4);
            MessageItem sent = chat.messages.get(0);
            // A TreeMap sorts the states by JID, so this string matches whatever order the
            // receipts came in.
            String both = "{" + a.jid() + "=3, " + b.jid() + "=4}";
            assertTrue("no receipts", StandInServer.await(() -> receipts(sent).equals(both), 20000));
            // the owner long-presses the message for them: just sent, and in a bubble once the chat is reopened
            assertEquals(both, shownReceipts(chat));
            // A newly opened chat must show the same states, so they come from storage and not
            // only from the screen that sent the message.
            assertEquals(both, shownReceipts(chat(meeting)));

            // a file to the meeting goes to each member's full JID
            chat.findViewById(R.id.attach_btn).performClick();
            Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
            Uri picked = Uri.parse("content://media/external/images/media/9");
            shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(MediaTest.jpeg(64, 48)));
            shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            chat.findViewById(R.id.send_btn).performClick();
            // Both members must get an offer before either is checked.
            assertTrue("no file offered", StandInServer.await(() -> !a.files.isEmpty() && !b.files.isEmpty(), 30000));
            Object[] fileAtA = a.files.poll(), fileAtB = b.files.poll();
            assertEquals("meeting1@meetings.localhost/" + ME, ((FileTransferInitiation) fileAtA[0]).getFrom().toString());
            assertEquals(b.jid() + "/soprano", ((FileTransferInitiation) fileAtB[0]).getTo().toString());
            // Both offers carry the same encrypted bytes, so one upload goes out to every member.
            assertArrayEquals((byte[]) fileAtA[1], (byte[]) fileAtB[1]);

            // the owner's details: rename, mute, remove B
            ChatDetailActivity owner = details(chat);
            // Renaming, muting and removing B only take effect when action_ok is pressed after the
            // removal is confirmed.
            owner.meetingNameEdit.setText("Planning v2");
            owner.findViewById(R.id.mute_switch).performClick();
            row(owner.findViewById(R.id.contact_list), owner.participantJids.indexOf(b.jid())).findViewById(R.id.details_contact_layout).performLongClick();
            confirm();
            shadowOf(owner).clickMenuItem(R.id.action_ok);
            back(chat, owner);
            // The wait passes only when the server has B removed and the roster store has both the
            // new name and the mute.
            assertTrue("not updated", StandInServer.await(() -> server.logCount("meeting meeting1@meetings.localhost [" + ME + ", " + A + "]") == 1
                    && "Planning v2".equals(roster.getMeeting(meeting.jid).nickname) && roster.getMeeting(meeting.jid).muted, 20000));
            // The mute is logged for the owner's number and the meeting with value 1.
            assertEquals(1, server.logCount("mute " + ME + " " + meeting.jid + " 1"));

            // clone: a new meeting with the same members
            ChatDetailActivity again = details(chat);
            again.findViewById(R.id.clone_chat_btn).performClick();
            CreateMeetingActivity clone = Robolectric.buildActivity(CreateMeetingActivity.class, Host.delivered(shadowOf(again).getNextStartedActivity())).setup().get();
            ((android.widget.EditText) clone.findViewById(R.id.meeting_name_et)).setText("Planning again");
            shadowOf(clone).clickMenuItem(R.id.action_ok);
            // The clone becomes meeting2 with the owner and A, since B had just been removed from
            // the first meeting.
            assertEquals("meeting2@meetings.localhost", Phone.awaitStarted(ChatActivity.class, 30000).<RosterItem>getParcelableExtra("roster_item").jid);
            assertEquals(1, server.logCount("meeting meeting2@meetings.localhost [" + ME + ", " + A + "]"));

            // the owner adds B again, picked from the contacts
            ChatDetailActivity add = details(chat);
            // The row at participantJids.size(), just past the last member, opens the contact
            // picker.
            row(add.findViewById(R.id.contact_list), add.participantJids.size()).findViewById(R.id.details_contact_layout).performClick();
            Intent pickAgain = shadowOf(add).getNextStartedActivityForResult().intent;
            RosterActivity picker = Robolectric.buildActivity(RosterActivity.class, pickAgain).setup().get();
            row(picker.findViewById(R.id.contact_list), picker.contactJids.indexOf(b.jid())).findViewById(R.id.details_contact_layout).performClick();
            shadowOf(add).receiveResult(pickAgain, shadowOf(picker).getResultCode(), Host.delivered(shadowOf(picker).getResultIntent()));
            shadowOf(add).clickMenuItem(R.id.action_ok);
            back(chat, add);
            // A count of 2 is needed because the same membership line was already logged once when
            // the meeting was made.
            assertTrue("not added", StandInServer.await(() -> server.logCount("meeting meeting1@meetings.localhost [" + ME + ", " + A + ", " + B + "]") == 2, 20000));

            // delete: the owner leaves it on the server and it goes from the roster
            ChatDetailActivity last = details(chat);
            last.findViewById(R.id.delete_chat_btn).performClick();
            confirm();
            back(chat, last);
            // The log line without the owner shows it left on the server, and the meeting must
            // also be gone from the roster store.
            assertTrue("not deleted", StandInServer.await(() -> server.logCount("meeting meeting1@meetings.localhost [" + A + ", " + B + "]") == 1
                    && roster.getMeeting(meeting.jid) == null, 20000));
        }
    }

    /** The receipt states that the owner sees per participant on long-pressing the chat's first message. */
    private static String shownReceipts(ChatActivity screen) throws Exception {
        // The first message must be shown as a text bubble before its long press can offer
        // options.
        View text = row(screen.msgList, 0).findViewById(R.id.msg_text);
        assertEquals("no bubble", View.VISIBLE, text.getVisibility());
        text.performLongClick();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        // Waits for the options list to fill; if it stays empty, the receipts assertion below
        // fails.
        StandInServer.await(() -> options.getChildCount() > 0, 2000);
        // The receipts option is found by its label, not by its position.
        for (int i = 0; i < options.getChildCount(); i++)
            if (((TextView) options.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(screen.getString(R.string.option_receipts)))
                options.getChildAt(i).performClick();
        assertTrue("no receipts offered", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListAdapter list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        Map<String, Integer> states = new TreeMap<>();
        // Each entry maps the member's JID to its state, sorted as in receipts().
        for (int i = 0; i < list.getCount(); i++) states.put(((MessageStatus) list.getItem(i)).contact.jid, ((MessageStatus) list.getItem(i)).state);
        return states.toString();
    }

    /** The receipt states of a meeting message per participant. */
    private String receipts(MessageItem sent) {
        Map<String, Integer> states = new TreeMap<>();
        // Reads the states from the message store, so they can be compared with the ones the
        // screen shows.
        for (MessageStatus status : Database.getMessageStore(app).loadReceipts(sent)) states.put(status.contact.jid, status.state);
        return states.toString();
    }

}
