package com.sylerel.gamma.view.roster;

import android.support.v7.app.j;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma_telstra.R;

/**
 * Swaps the workflow dialog for a failure alert that names the item's nickname.
 */
final class WorkflowFailureRunner implements Runnable {
    final RosterTabs owner;
    final RosterItem item;

    WorkflowFailureRunner(RosterTabs owner, RosterItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Does nothing unless the workflow dialog is still on screen, so a run after it has closed
        // shows no alert.
        if (owner.workflowDialog.getView() != null && owner.workflowDialog.getView().isShown()) {
            owner.workflowDialog.dismiss();
            String message = item.nickname + " " + owner.getResources().getString(R.string.workflow_failed_text);
            j.a builder = new j.a(owner.getActivity());
            j failDialog = builder.c();
            failDialog.setTitle("");
            failDialog.a.b(message);
            // The alert can be dismissed without pressing its button.
            failDialog.setCancelable(true);
            FailureDialogClickListener dialogClickListener = new FailureDialogClickListener(this);
            failDialog.a.a(-2, "OK", dialogClickListener, null, null);
            failDialog.a.a(android.R.drawable.ic_dialog_alert);
            failDialog.show();
        }
    }
}
