/*
 * Keeps the PIN layout's slots in step with its input field by comparing each new text with the
 * last accepted PIN held in layout.pin.
 */
package com.sylerel.gamma.view.customview;

import android.text.Editable;
import android.text.TextWatcher;

final class PinEntryTextWatcher implements TextWatcher {
    final PinEntryLayout layout;

    PinEntryTextWatcher(PinEntryLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // A diff of 1 adds one slot, and a diff below 0 removes just one slot; both then store the
        // text. A diff of 0 returns without storing. For pin "12" and a paste giving "1234", diff
        // is 2, so the text is set back to "12", which re-enters this method with diff 0.
        int diff = s.length() - layout.pin.length();
        if (diff == 1) {
            layout.addSlotEntry();
        } else if (diff < 0) {
            layout.removeSlotEntry();
        } else if (diff <= 1) {
            return;
        } else {
            // several characters at once: restore the previous PIN
            layout.pinInput.setText(layout.pin);
            return;
        }
        layout.pin = s.toString();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
