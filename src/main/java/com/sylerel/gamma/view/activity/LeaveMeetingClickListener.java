/*
 * Asks for confirmation before leaving a meeting from ChatDetailActivity. The yes button runs
 * LeaveMeetingConfirmListener, which calls the activity's leaveMeeting; the no button just closes
 * the dialog.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.view.View;

import com.sylerel.gamma_telstra.R;

final class LeaveMeetingClickListener implements View.OnClickListener {

    final ChatDetailActivity activity;

    LeaveMeetingClickListener(ChatDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener triggered when user click on 'leave meeting' button
     */
    @Override
    public final void onClick(View view) {
        // As with the clear and delete dialogs, the context comes from leaveChatButton rather than
        // from the activity itself, so that view must exist first.
        new AlertDialog.Builder(activity.leaveChatButton.getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getString(R.string.detailsLeaveTitle))
                .setMessage(activity.getString(R.string.detailsLeaveMeeting))
                .setPositiveButton(activity.getString(R.string.detailsConfirmYes), new LeaveMeetingConfirmListener(this))
                .setNegativeButton(activity.getString(R.string.detailsConfirmNo), null)
                .show();
    }
}
