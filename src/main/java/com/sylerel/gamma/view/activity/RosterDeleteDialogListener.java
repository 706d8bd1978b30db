/*
 * Runs the confirmed delete by sending a meeting update for the item with the third and fourth
 * flags set and a null last argument.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

import com.sylerel.gamma.data.model.RosterItem;

final class RosterDeleteDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final RosterItem item;

    RosterDeleteDialogListener(MainActivity activity, RosterItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is not read, so any button given this listener sends the same update.
        activity.app.xmppConnection.chatManager.updateMeeting(item, false, false, true, true, null);
    }
}
