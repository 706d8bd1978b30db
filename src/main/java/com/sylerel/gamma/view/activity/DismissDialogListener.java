/*
 * Dialog button handler for ChatActivity that only dismisses the dialog it is attached to; the
 * stored activity is not used.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    final ChatActivity activity;

    DismissDialogListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses the dialog
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
