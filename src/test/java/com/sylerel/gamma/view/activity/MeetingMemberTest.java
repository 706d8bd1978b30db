/*
 * Checks the member's side of a meeting that another phone owns. The static meeting() helper has a
 * Peer send a meeting IQ with ADD entries and returns the JID from the server's reply; the test
 * uses it once while online and once while offline. The pushed meeting must show up in the roster
 * store with its owner and members; the owner's row has no participant_owner. The details screen,
 * opened through MeetingTest's helpers, must not offer member removal, and leaving is confirmed by
 * the server's log. After the server drops the session, creating a meeting shows an error, and a
 * message in a meeting made meanwhile must lead the app to store that meeting, its members and the
 * message.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma.xmpp.packets.MeetingPacket;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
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
public class MeetingMemberTest extends StandInTest {
    /**
     * Three numbers: the app's own user and two peers, A and B.
     */
    static final String ME = "61461111111", A = "61461111112", B = "61461111113";
    /** A peer's phone makes a meeting with the members; the server's answer names it. */
    static String meeting(Peer owner, String name, String... members) throws Exception {
        ArrayList<MeetingPacket.Participant> participants = new ArrayList<>();
        for (String member : members) participants.add(new MeetingPacket.Participant(member, MeetingPacket.Action.ADD));
        MeetingPacket create = new MeetingPacket(name, participants);
        create.setType(IQ.Type.set);
        // The IQ is of type set and names every member as ADD. nextResultOrThrow waits up to 10000
        // ms and throws on an error reply or no reply; the reply is cast to MeetingPacket to read
        // its JID.
        return ((MeetingPacket) owner.connection.createStanzaCollectorAndSend(create).nextResultOrThrow(10000)).jid;
    }

    /** J8, a member's side: a peer's meeting arrives by the server's push; only its owner may remove members; the member leaves; a meeting made while offline is asked for when its first message comes. */
    @Test
    public void memberJoinsLeavesAndLearnsMeetingsMadeOffline() throws Exception {
        XMPPService service = Host.bindService();
        try (Peer a = new Peer(server, A); Peer b = new Peer(server, B)) {
            Phone.register(server, ME);
            // the login has registered its handlers by the time the own vCard is loaded
            assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE && app.preferences.vCardLoaded, 30000));
            RosterStore roster = Database.getRosterStore(app);
            String pushed = meeting(a, "From A", ME, B);
            // the push stores the meeting, then its members
            assertTrue("no meeting pushed", StandInServer.await(() -> roster.getMeeting(pushed) != null && roster.getParticipants(pushed).size() == 2, 20000));
            assertEquals("From A", roster.getMeeting(pushed).nickname);
            assertEquals("[" + a.jid() + ", " + b.jid() + "]", roster.getParticipants(pushed).toString());
            // the owner was added by no one, and no address is stored for it
            try (Cursor owner = roster.database.query("participants", new String[]{"participant_owner"},
                    "meeting_jid = ? AND jid = ?", new String[]{pushed, a.jid()}, null, null, null)) {
                assertTrue(owner.moveToFirst());
                assertNull(owner.getString(0));
            }

            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(app, ChatActivity.class).putExtra("roster_item", roster.getMeeting(pushed))).setup().get();
            // The details screen is reached and left through MeetingTest's shared helpers, so the
            // same flow is used for owner and member.
            ChatDetailActivity details = MeetingTest.details(chat);
            assertFalse(details.meetingRoomOwner);
            // The latest dialog is kept before the long press; if the same dialog is still latest
            // afterwards, no removal dialog was opened for this non-owner.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            MeetingTest.row(details.findViewById(R.id.contact_list), details.participantJids.indexOf(b.jid()))
                    .findViewById(R.id.details_contact_layout).performLongClick();
            assertSame("removal offered", before, ShadowDialog.getLatestDialog());
            details.findViewById(R.id.leave_chat_btn).performClick();
            MeetingTest.confirm();
            MeetingTest.back(chat, details);
            // The log line lists only A and B, so the server has dropped the app's user from the
            // meeting.
            assertTrue("not left", StandInServer.await(() -> server.logCount("meeting " + pushed + " [" + A + ", " + B + "]") == 1, 20000));

            // offline: A makes a meeting and writes in it; back online, the message makes the app ask for the meeting
            server.post("/admin/drop?user=" + ME, "");
            assertTrue(StandInServer.await(() -> service.client.connectionState != ConnectionState.ONLINE, 10000));
            // no meeting can be made while offline: the screen says so
            CreateMeetingActivity create = Robolectric.buildActivity(CreateMeetingActivity.class, new Intent(app, CreateMeetingActivity.class)
                    .putExtra("roster_item", roster.getRosterItem(a.jid())).putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA,
                            new ArrayList<>(java.util.Collections.singletonList(a.jid())))).setup().get();
            ((android.widget.EditText) create.findViewById(R.id.meeting_name_et)).setText("Offline");
            // The dialog shown before is kept so that the wait below only passes for a dialog
            // opened by this press.
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            shadowOf(create).clickMenuItem(R.id.action_ok);
            assertTrue("no error shown", StandInServer.await(() -> ShadowDialog.getLatestDialog() != shown
                    && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null, 10000));
            assertEquals(app.getString(R.string.create_meeting_error_message),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // A makes this meeting while the app is offline, so the app gets no push for it and
            // only learns of it from the first message.
            String missed = meeting(a, "While away", ME);
            Message first = new Message(JidCreate.from(missed), Message.Type.chat);
            first.setBody("you missed this");
            a.connection.sendStanza(first);
            // The longer wait covers reconnecting, receiving the message and asking the server for
            // the meeting's name and members.
            assertTrue("meeting not learnt", StandInServer.await(() -> roster.getMeeting(missed) != null
                    && "While away".equals(roster.getMeeting(missed).nickname) && roster.getParticipants(missed).contains(a.jid()), 40000));
            // The message is stored under the meeting's JID, and it is the first stored for it.
            assertEquals("you missed this", Database.getMessageStore(app).loadMessages(missed).get(0).body);
        }
    }
}
