/*
 * Forwards a click on the skip button to the security screen, which then submits the default
 * passcode with PIN lock left off.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

/**
 * Counterpart of SecurityCreatePinClickListener; this one skips the passcode.
 */
final class SecuritySkipClickListener implements View.OnClickListener {
    final SecurityActivity activity;

    SecuritySkipClickListener(SecurityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.skipPasscode();
    }
}
