package com.sylerel.gamma.view.activity;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

final class ChatCountdownTimer extends CountDownTimer {
    final ChatActivity activity;

    ChatCountdownTimer(ChatActivity activity) {
        // Ticks every second. Starting at 60100 ms, the first tick shows 60100/1000 = 60 s, or
        // "01:00".
        super(60100L, 1000L);
        this.activity = activity;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTick(long millisUntilFinished) {
        // Example: 59950 ms gives 59 s, shown as "00:59".
        long seconds = millisUntilFinished / 1000;
        int minutes = (int) (seconds / 60);
        int secs = (int) (seconds % 60);
        activity.recordTimerText.setText(String.format("%02d:%02d", minutes, secs));
        // At one tick per second, each second divisible by 5 sends one marker.
        if (secs % 5 == 0) {
            if (activity.rosterItem != null) {
                activity.app.xmppConnection.chatManager.sendComposing(activity.rosterItem.jid);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onFinish() {
        // Reaching the limit passes true, like a release inside the button.
        activity.new RecordTask().execute(true);
    }
}
