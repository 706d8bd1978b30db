package com.sylerel.gamma.view.activity;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.sylerel.gamma_telstra.R;

final class ChatTouchListener implements View.OnTouchListener {
    final ChatActivity activity;

    ChatTouchListener(ChatActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Rect rect = new Rect();
        // getDrawingRect is in view-local coordinates, matching event.getX and getY, which are
        // relative to this view.
        v.getDrawingRect(rect);

        boolean inButton = rect.contains((int) event.getX(), (int) event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.recordTrayLabel.setText(R.string.To_cancel_swipe_and_release);
                // Announces through accessibility only when it is enabled; the event carries a
                // one-character text.
                if (activity.accessibilityManager.isEnabled()) {
                    AccessibilityEvent e = AccessibilityEvent.obtain();
                    e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    e.setClassName(getClass().getName());
                    e.getText().add("\u00a0");
                    activity.accessibilityManager.sendAccessibilityEvent(e);
                }
                // The recording flag and pressed check make sure a repeated down event starts at
                // most one recording.
                synchronized (this) {
                    if (!activity.recordButton.isPressed() && !activity.recording) {
                        activity.recording = true;
                        activity.startRecording();
                        activity.recordButton.startAnimation(activity.heartBeatAnim);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel always passes false, whatever the finger position.
                activity.new RecordTask().execute(false);
                activity.recordButton.clearAnimation();
                activity.finishRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // Release inside the button passes true. Release after swiping out passes false.
                activity.new RecordTask().execute(inButton);
                activity.recordButton.clearAnimation();
                activity.finishRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                activity.updateSwipeState(inButton);
                break;
        }
        // Always true, so this view keeps receiving move and up events after the down.
        return true;
    }
}
