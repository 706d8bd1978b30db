package com.sylerel.gamma.view.activity;

import android.view.View;

/**
 * Counterpart of SecuritySecondClickListener; this one leads into PIN creation.
 */
final class SecurityFirstClickListener implements View.OnClickListener {
    final SecurityActivity activity;

    SecurityFirstClickListener(SecurityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.launchPinCreation();
    }
}
