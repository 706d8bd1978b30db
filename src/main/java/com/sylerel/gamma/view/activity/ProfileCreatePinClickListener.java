/*
 * Starts PIN creation from the profile screen with request code 3013.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

import com.sylerel.gamma_telstra.R;

final class ProfileCreatePinClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    ProfileCreatePinClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The create label is used, 0 is passed in place of a second string resource, and the last
        // flag is true.
        activity.startPinActivity(3013,
                R.string.create_pin_label, 0, true);
    }
}
