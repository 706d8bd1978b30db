package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.view.customview.PinEntryLayout;

final class PinEntryListener implements PinEntryLayout.PinListener {
    final PinActivity activity;

    PinEntryListener(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPinChanged(String str) {
        // The layout reports a complete entry (Done with at least 4 digits); it replaces the
        // stored chars and runs verification.
        activity.pinChars = str.toCharArray();
        PinActivity.onPinEntered(activity);
    }
}
