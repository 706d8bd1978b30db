/*
 * Click listener for the OK button of the workflow-failure alert. onClick does nothing, so the
 * button only closes the dialog.
 */
package com.sylerel.gamma.view.roster;

import android.content.DialogInterface;

final class FailureDialogClickListener implements DialogInterface.OnClickListener {
    final WorkflowFailureRunner owner;

    FailureDialogClickListener(WorkflowFailureRunner owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
