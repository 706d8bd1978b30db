/*
 * Keeps a reference to the chat activity but overrides no scroll callbacks, so RecyclerView's
 * default empty ones apply.
 */
package com.sylerel.gamma.view.activity;

import android.support.v7.widget.RecyclerView;

final class ChatRecyclerScrollListener extends RecyclerView.OnScrollListener {
    final ChatActivity activity;

    ChatRecyclerScrollListener(ChatActivity activity) {
        super();
        this.activity = activity;
    }
}
