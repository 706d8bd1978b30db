package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.view.customview.PinEntryLayout;

final class PinEntryListener implements PinEntryLayout.PinListener {
    final PinActivity activity;

    PinEntryListener(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPinChanged(String pin) {
        // The layout reports a complete entry (Done with at least 4 digits); it replaces the
        // stored chars and runs verification.
        activity.pinChars = pin.toCharArray();
        PinActivity.onPinEntered(activity);
    }
}
