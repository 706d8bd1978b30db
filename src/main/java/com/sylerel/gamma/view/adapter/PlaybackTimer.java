/*
 * Counts down token milliseconds, with 100 ms ticks that do nothing, then clears the draft's
 * deleted flag and refreshes its row so bind shows the recorded-audio icon again.
 */
package com.sylerel.gamma.view.adapter;

import android.os.CountDownTimer;

import com.sylerel.gamma.data.model.MessageItem;

final class PlaybackTimer extends CountDownTimer {

    final DraftAdapter adapter;
    final MessageItem message;
    final int position;

    PlaybackTimer(DraftAdapter adapter, long token, MessageItem message, int position) {
        super(token, 100);
        this.adapter = adapter;
        this.message = message;
        this.position = position;
    }

    @Override
    public final void onFinish() {

        message.deleted = false;
        this.adapter.notifyItemChanged(this.position);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
