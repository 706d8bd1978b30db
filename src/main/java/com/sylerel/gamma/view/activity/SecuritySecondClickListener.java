package com.sylerel.gamma.view.activity;

import android.view.View;

/**
 * Counterpart of SecurityFirstClickListener; this one skips the passcode.
 */
final class SecuritySecondClickListener implements View.OnClickListener {
    final SecurityActivity activity;

    SecuritySecondClickListener(SecurityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.skipPasscode();
    }
}
