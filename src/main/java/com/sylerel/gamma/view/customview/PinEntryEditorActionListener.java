package com.sylerel.gamma.view.customview;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class PinEntryEditorActionListener implements TextView.OnEditorActionListener {
    final PinEntryLayout layout;

    PinEntryEditorActionListener(PinEntryLayout layout) {
        this.layout = layout;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The PIN is submitted only with a listener set and at least 4 characters, but the action
        // is consumed either way.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (layout.listener != null && layout.getEnteredText().length() >= 4) {
                layout.listener.onPinChanged(layout.getEnteredText());
            }
            return true;
        }
        return false;
    }
}
