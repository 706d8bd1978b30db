/*
 * Opens CreateMeetingActivity from ChatDetailActivity, passing the current roster item and the
 * activity's selectable jids under ChatActivity.ROSTER_LIST_EXTRA.
 */
package com.sylerel.gamma.view.activity;

import android.content.Intent;
import android.view.View;

final class CreateMeetingClickListener implements View.OnClickListener {

    final ChatDetailActivity activity;

    CreateMeetingClickListener(ChatDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener triggered when user click on 'create meeting' button
     */
    @Override
    public final void onClick(View view) {
        Intent i = new Intent(activity.getBaseContext(), CreateMeetingActivity.class);
        i.putExtra("roster_item", activity.rosterItem);
        // This sends selectableJids, whereas a null-item tap in ChatDetailRosterCallback sends
        // participantJids under the same key.
        i.putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, activity.selectableJids);
        activity.startActivity(i);
    }
}
