/*
 * Asks for confirmation before clearing the chat. The yes button runs
 * ClearConversationConfirmListener, which calls the activity's clearChat; the no button just
 * closes the dialog.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.view.View;

import com.sylerel.gamma_telstra.R;

final class ClearConversationClickListener implements View.OnClickListener {

    final ChatDetailActivity activity;

    ClearConversationClickListener(ChatDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener triggered when user click on 'clear conversation' button
     */
    @Override
    public final void onClick(View view) {
        // The dialog takes its context from leaveChatButton, so that view must be set up before
        // this listener runs.
        new AlertDialog.Builder(activity.leaveChatButton.getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getString(R.string.detailsClearTitle))
                .setMessage(activity.getString(R.string.detailsClearConversation))
                .setPositiveButton(activity.getString(R.string.detailsConfirmYes), new ClearConversationConfirmListener(this))
                .setNegativeButton(activity.getString(R.string.detailsConfirmNo), null)
                .show();
    }
}
