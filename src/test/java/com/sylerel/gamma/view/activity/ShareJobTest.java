/*
 * Checks the contact list screen in two roles against the StandInServer: as a picker that the
 * new-meeting screen starts for a result, and as the target of a text share from another app. A
 * Peer is created and the user registered, then the test waits until the client is online and the
 * peer's contact is in the roster store. Rows are tapped by laying out the list and clicking a
 * row's details layout. Each screen is built by hand from the intent its predecessor started, and
 * the picked result is fed back to the caller with receiveResult.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

/** J14: the contact list picks a contact for its caller, and takes shared text into a chat. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareJobTest extends StandInTest {
    /** The user taps a row of the screen's contact list. */
    private static void tap(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.contact_list);
        // The list has no size in a test until it is measured and laid out; only laid-out
        // positions have view holders, so a position off screen would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.details_contact_layout).performClick();
    }

    @Test
    public void contactIsPickedAndSharedTextOpensChat() throws Exception {
        XMPPService service = Host.bindService();
        Peer peer = new Peer(server, "61499999991");
        Phone.register(server, "61499999999");
        // Being online is not enough: the peer's contact must also be in the roster store before
        // the list can show it.
        assertTrue(StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE
                && Database.getRosterStore(app).getRosterItem(peer.jid()) != null, 30000));

        // picker: the new-meeting screen's add row asks the contact list for a participant
        Intent meeting = new Intent(app, CreateMeetingActivity.class).putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, new ArrayList<>());
        CreateMeetingActivity caller = Robolectric.buildActivity(CreateMeetingActivity.class, meeting).setup().get();
        // Row 0 of the meeting screen's list is its add row, which starts the contact list for a
        // result.
        tap(caller, 0);
        ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
        // The caller must use 20177 as the request code for this pick.
        assertEquals(20177, pick.requestCode);
        RosterActivity picker = Robolectric.buildActivity(RosterActivity.class, pick.intent).setup().get();
        // contactJids gives the peer's row, so the tap does not depend on the order of the list.
        tap(picker, picker.contactJids.indexOf(peer.jid()));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passing the picker's result intent back to the caller adds the contact to its
        // participants, which start out empty.
        shadowOf(caller).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(List.of(peer.jid()), caller.participantJids);

        // share: text/plain from another app opens a chat with the picked contact, the text in the input
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // The manifest must make the contact list the first activity to resolve a plain-text
        // share.
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(share, 0);
        assertEquals(RosterActivity.class.getName(), targets.get(0).activityInfo.name);
        RosterActivity list = Robolectric.buildActivity(RosterActivity.class, share).setup().get();
        tap(list, list.contactJids.indexOf(peer.jid()));
        // In share mode, tapping a contact starts the chat instead of returning a result.
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("shared words", ((EditText) chatScreen.findViewById(R.id.user_input)).getText().toString());
        assertEquals(peer.jid(), app.currentChatJid);
        peer.close();
    }
}
