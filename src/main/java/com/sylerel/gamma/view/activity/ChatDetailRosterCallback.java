/*
 * Handles taps and long presses in ChatDetailActivity's contact list. A tap with a null item opens
 * RosterActivity for a result (request code 20177) when the chat's roster item is a meeting.
 * Otherwise that tap opens CreateMeetingActivity with the roster item and participant jids. A long
 * press shows a removal confirmation whose yes button goes to RemoveContactConfirmListener, but
 * only for the meeting room owner and outside info-only mode.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.Intent;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.adapter.ContactAdapter;
import com.sylerel.gamma_telstra.R;

final class ChatDetailRosterCallback implements ContactAdapter.ContactActionListener {

    final ChatDetailActivity activity;

    ChatDetailRosterCallback(ChatDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContactClick(RosterItem item) {
        // Only the null item is acted on; a tap on a real contact does nothing.
        if (item == null) {
            if (activity.rosterItem.isMeeting) {
                activity.startActivityForResult(new Intent(activity, RosterActivity.class),
                        20177);
            } else {
                Intent i = new Intent(activity, CreateMeetingActivity.class);
                i.putExtra("roster_item", activity.rosterItem);
                i.putExtra(ChatActivity.ROSTER_LIST_EXTRA, activity.participantJids);
                activity.startActivity(i);
            }
        }
    }

    @Override
    public final void onContactLongClick(final RosterItem item) {
        if (!activity.meetingRoomOwner) {
            return;
        }

        // Entries without a jid are never offered for removal.
        if (item.jid != null && !activity.infoOnly) {
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(activity.getString(R.string.detailsRemoveTitle))
                    .setMessage(activity.getString(R.string.detailsRemoveMessage))
                    .setPositiveButton(activity.getString(R.string.detailsConfirmYes), new RemoveContactConfirmListener(this, item))
                    .setNegativeButton(activity.getString(R.string.detailsConfirmNo), null)
                    .show();
        }
    }
}
