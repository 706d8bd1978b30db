package com.sylerel.gamma.view.roster;

import android.content.Intent;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.activity.ChatActivity;
import com.sylerel.gamma.view.activity.CreateMeetingActivity;
import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.view.adapter.RosterAdapter;

/**
 * Routes roster taps by kind: form items first, then group items, and everything else
 * opens as a chat.
 */
final class RosterItemClickHandler implements RosterAdapter.RosterItemListener {
    final RosterTabs owner;

    RosterItemClickHandler(RosterTabs owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(RosterItem item) {
        // A non-null formId wins even when the item is also a group.
        if (item.formId != null) {
            RosterTabs.openFingerprintItem(owner, item);
        } else if (item.isGroup) {
            // Pinned items open meeting creation with the item and the contact list built from it.
            // The host must be a MainActivity.
            MainActivity parentActivity = (MainActivity) owner.getActivity();
            Intent intent = new Intent(parentActivity, CreateMeetingActivity.class);
            intent.putExtra("roster_item", item);
            intent.putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA,
                    parentActivity.rosterDatabase.getParticipantJids(item));
            parentActivity.startActivity(intent);
        } else {
            RosterTabs.openChatItem(owner, item);
        }
    }

    @Override
    public final void onItemLongClick(RosterItem item) {
        // A long press does nothing when getActivity() returns null.
        MainActivity myActivity = (MainActivity) owner.getActivity();

        if (myActivity != null) {
            myActivity.showContextMenu(item);
        }
    }
}
