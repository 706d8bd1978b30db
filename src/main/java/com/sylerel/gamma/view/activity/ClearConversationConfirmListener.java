/*
 * Yes-button handler of the clear-conversation dialog; reaches ChatDetailActivity through the
 * ClearConversationClickListener that built it and calls clearChat, whatever button or dialog is
 * passed.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

final class ClearConversationConfirmListener implements DialogInterface.OnClickListener {

    final ClearConversationClickListener parent;

    ClearConversationConfirmListener(ClearConversationClickListener parent) {
        this.parent = parent;
    }

    /**
     * Listener triggered when user click on 'yes' button
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.activity.clearChat();
    }
}
