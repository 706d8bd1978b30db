/*
 * A Runnable that, when run, replaces the progress dialog with an alert saying the workflow for
 * the given roster item failed. The alert has a single no-op OK button and can be cancelled.
 */
package com.sylerel.gamma.view.roster;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma_telstra.R;

final class WorkflowFailureRunner implements Runnable {
    final RosterTabs owner;
    final RosterItem item;
    /** The progress dialog of this request: a later request shows a dialog of its own. */
    final com.sylerel.gamma.util.ProgressDialogFragment progressDialog;

    WorkflowFailureRunner(RosterTabs owner, RosterItem item) {
        this.owner = owner;
        this.item = item;
        this.progressDialog = owner.progressDialog;
    }

    @Override
    public final void run() {
        // Nothing happens if the dialog's view is gone or no longer shown.
        if (progressDialog.getView() != null && progressDialog.getView().isShown()) {
            progressDialog.dismiss();
            // The text is the nickname, a space, then the failure string, for example "Alice "
            // followed by that resource text.
            String message = item.nickname + " " + owner.getResources().getString(R.string.workflow_failed_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
            // The dialog is created first and then set up through its own setters; the OK button
            // uses the negative slot.
            AlertDialog failDialog = builder.create();
            failDialog.setTitle("");
            failDialog.setMessage(message);
            failDialog.setCancelable(true);
            failDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new FailureDialogClickListener(this));
            failDialog.setIcon(android.R.drawable.ic_dialog_alert);
            failDialog.show();
        }
    }
}
