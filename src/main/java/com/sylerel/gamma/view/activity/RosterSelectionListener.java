/*
 * Handles a contact pick in two modes. If text was shared into the app, picking a contact opens a
 * chat with that text. Otherwise the picked jid is returned to the caller as a result.
 */
package com.sylerel.gamma.view.activity;

import android.app.Activity;
import android.content.Intent;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.adapter.ContactAdapter;

final class RosterSelectionListener implements ContactAdapter.ContactActionListener {
    final RosterActivity activity;

    RosterSelectionListener(RosterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContactClick(RosterItem item) {
        // A null or empty shared text both count as no share, so an empty share falls into result
        // mode.
        if (activity.sharedText != null && !activity.sharedText.isEmpty()) {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("roster_item", item);
            intent.putExtra(ChatActivity.INCOMING_TEXT_EXTRA, activity.sharedText);
            activity.startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra("result_participant_jid", item.jid);
            // The result is set before going back, so it reaches the caller when the screen
            // closes.
            activity.setResult(Activity.RESULT_OK, data);
            activity.onBackPressed();
        }
    }

    /**
     * Long presses are ignored here.
     */
    @Override
    public void onContactLongClick(RosterItem item) {

    }
}
