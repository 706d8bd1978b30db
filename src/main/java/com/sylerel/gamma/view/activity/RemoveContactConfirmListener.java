/*
 * Yes-button handler of the remove-participant dialog; holds the long-pressed roster item and on
 * confirm asks ChatDetailActivity to remove the participant with that item's jid.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

import com.sylerel.gamma.data.model.RosterItem;

final class RemoveContactConfirmListener implements DialogInterface.OnClickListener {

    final ChatDetailRosterCallback parent;
    final RosterItem item;

    RemoveContactConfirmListener(ChatDetailRosterCallback parent, RosterItem item) {
        this.parent = parent;
        this.item = item;
    }

    /**
     * Listener triggered when user click on 'yes' button in the confirm dialog
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.activity.removeParticipant(item.jid);
    }
}
