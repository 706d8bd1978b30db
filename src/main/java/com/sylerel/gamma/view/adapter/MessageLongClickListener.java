/*
 * Forwards a long press on a message row to the adapter's listener with that row's item.
 */
package com.sylerel.gamma.view.adapter;

import android.view.View;

import com.sylerel.gamma.data.model.MessageItem;

final class MessageLongClickListener implements View.OnLongClickListener {

    final MessageAdapter adapter;
    final MessageItem item;

    MessageLongClickListener(MessageAdapter adapter, MessageItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(final View view) {
        if (adapter.listener != null) {
            adapter.listener.onMessageLongClick(item);
        }
        // Returning true consumes the long press even when no listener is set.
        return true;
    }
}
