package com.sylerel.gamma.view.activity;

import android.view.View;

final class ChatHeaderClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatHeaderClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The header action depends only on the isMeeting flag, read at click time.
        activity.handleHeaderClick(activity.rosterItem.isMeeting);
    }
}
