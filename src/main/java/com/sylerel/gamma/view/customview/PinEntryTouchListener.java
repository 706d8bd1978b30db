/*
 * On each finger lift in the PIN input, moves the cursor to the end of the text. Returning false
 * lets the field handle the touch as usual.
 */
package com.sylerel.gamma.view.customview;

import android.view.MotionEvent;
import android.view.View;

final class PinEntryTouchListener implements View.OnTouchListener {
    final PinEntryLayout layout;

    PinEntryTouchListener(PinEntryLayout layout) {
        this.layout = layout;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            layout.pinInput.setSelection(layout.pinInput.length());
        }
        return false;
    }
}
