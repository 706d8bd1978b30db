/*
 * Runs the roster context menu choice picked in the dialog. The dialog passes an index into the
 * list of labels the menu was built from, and that label is matched against string resources to
 * choose an action. Actions are call, delete, mute, open, view details, clone meeting and
 * favourite. Only a meeting item is cloned: the item and its participants go to the meeting
 * creation screen.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;

final class RosterContextMenuListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final ArrayList items;
    final RosterItem item;

    RosterContextMenuListener(MainActivity activity, ArrayList items, RosterItem item) {
        this.activity = activity;
        this.items = items;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the same list shown in the dialog, so the list must keep its order; the
        // raw list is cast to String per element.
        String selectedItem = (String) items.get(which);
        // Matching is by the label text in the current locale; a label that matches none of these
        // does nothing.
        if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_call))) {
            MainActivity.callContact(activity, item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_delete))
                || selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_delete_meeting))) {
            MainActivity.confirmDelete(activity, item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_mute))
                || selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_unmute))) {
            // The flag is flipped locally first, then sent: meeting items through a meeting
            // update, others through the mute state.
            item.muted = !item.muted;
            // Meeting items pass the new mute flag through a meeting update with only the first
            // flag set; other items send it with setMuteState.
            if (item.isMeeting)
                activity.app.xmppConnection.chatManager.updateMeeting(item, true, false, false, false, null);
            else activity.app.xmppConnection.chatManager.setMuteState(item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_open))) {
            MainActivity.openChat(activity, item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_view))) {
            MainActivity.showDetails(activity, item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_clone_meeting_room))) {
            // Cloning applies only to meeting items; for others this choice does nothing.
            if (item.isMeeting) cloneMeeting(item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_favourite))) {
            // Add and remove favourite both call the same toggle, so the label only tells which
            // way the state currently points.
            MainActivity.toggleFavourite(activity, item);
        } else if (selectedItem.equals(activity.getString(R.string.roster_contextmenu_contact_favourite_remove))) {
            MainActivity.toggleFavourite(activity, item);
        }
    }

    /**
     * The meeting's participant jids are read from the roster database by the item's jid and
     * passed with the item to the creation screen.
     */
    private void cloneMeeting(RosterItem item) {
        Intent createIntent = new Intent(activity, CreateMeetingActivity.class);
        createIntent.putExtra("roster_item", item);
        ArrayList<String> contacts = activity.rosterDatabase.getParticipants(item.jid);
        createIntent.putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, contacts);
        activity.startActivity(createIntent);
    }
}
