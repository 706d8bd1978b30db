/*
 * Starts PIN removal from the profile screen with request code 3012.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

import com.sylerel.gamma_telstra.R;

final class ProfileRemovePinClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    ProfileRemovePinClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The code 3012 keeps this result apart from the create request (3013); the
        // forgot-passcode text is passed as the second label.
        activity.startPinActivity(3012,
                R.string.reset_pin_label, R.string.Forgot_Passcode, false);
    }
}
