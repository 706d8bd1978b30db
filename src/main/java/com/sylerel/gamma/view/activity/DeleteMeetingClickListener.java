/*
 * Asks for confirmation before deleting a meeting with an alert dialog built on the leave button's
 * context. Only the yes button acts, through a ChatDetailDeleteListener that receives this
 * listener and through it the activity.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.view.View;

import com.sylerel.gamma_telstra.R;

final class DeleteMeetingClickListener implements View.OnClickListener {

    final ChatDetailActivity activity;

    DeleteMeetingClickListener(ChatDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        new AlertDialog.Builder(activity.leaveChatButton.getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getString(R.string.detailsDeleteTitle))
                .setMessage(activity.getString(R.string.detailsDeleteMeeting))
                .setPositiveButton(activity.getString(R.string.detailsConfirmYes), new ChatDetailDeleteListener(this))
                .setNegativeButton(activity.getString(R.string.detailsConfirmNo), null)
                .show();
    }
}
