/*
 * Hides ChatActivity's old-message layout when clicked; ChatScrollListener also hides it once the
 * marker scrolls into view.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

final class ChatHideOnClickListener implements View.OnClickListener {

    final ChatActivity activity;

    ChatHideOnClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the old message layout
     */
    @Override
    public final void onClick(View view) {
        activity.oldMsgLayout.setVisibility(View.GONE);
    }
}
