package com.sylerel.gamma.view.activity;

import android.view.View;

/**
 * Counterpart of SecuritySkipClickListener; this one leads into PIN creation.
 */
final class SecurityCreatePinClickListener implements View.OnClickListener {
    final SecurityActivity activity;

    SecurityCreatePinClickListener(SecurityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.launchPinCreation();
    }
}
