/*
 * Opens the chat detail screen when the avatar is tapped; a roster item with no jid makes the tap
 * do nothing.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

final class ChatAvatarClickListener implements View.OnClickListener {
    final ChatActivity activity;

    ChatAvatarClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.rosterItem.jid == null) return;
        activity.openChatDetail();
    }
}
