/*
 * Hides the typing indicator only when more than 5000 ms have passed since pendingTimestamp. For
 * example, a stamp at 1000 and a run at 6500 gives 5500, so it hides; a run at 6000 gives exactly
 * 5000, so it stays.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

final class ChatHideIndicatorTask implements Runnable {
    final ChatActivity activity;

    ChatHideIndicatorTask(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (System.currentTimeMillis() - activity.pendingTimestamp > 5000L) {
            activity.composingLayout.setVisibility(View.GONE);
        }
    }
}
