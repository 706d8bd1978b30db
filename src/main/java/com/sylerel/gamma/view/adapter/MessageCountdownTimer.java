/*
 * A countdown tied to one message row. It fires every 100 ms and writes a derived time into the
 * item's lastUpdated. When it ends, it sets lastUpdated to -1, clears the deleted flag and redraws
 * the row at the position it was built with.
 */
package com.sylerel.gamma.view.adapter;

import android.os.CountDownTimer;

import com.sylerel.gamma.data.model.MessageItem;

final class MessageCountdownTimer extends CountDownTimer {

    final MessageAdapter adapter;
    final MessageItem item;
    final int position;

    MessageCountdownTimer(MessageAdapter adapter, long millisInFuture, MessageItem item, int position) {
        super(millisInFuture, 100);
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onFinish() {
        item.lastUpdated = -1;
        item.deleted = false;
        adapter.notifyItemChanged(position);
    }

    @Override
    public final void onTick(long duration) {
        // duration is the time still left. For example, with syncToken 5000 and 3200 ms left,
        // lastUpdated becomes 1800.
        item.lastUpdated = item.syncToken - duration;
        adapter.notifyItemChanged(position);
    }
}
