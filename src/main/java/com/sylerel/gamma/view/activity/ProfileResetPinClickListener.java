package com.sylerel.gamma.view.activity;

import android.view.View;

import com.sylerel.gamma_telstra.R;

final class ProfileResetPinClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    ProfileResetPinClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Same labels as the remove-PIN listener; only the request code, 3010 here, differs.
        activity.startPinActivity(3010,
                R.string.reset_pin_label, R.string.Forgot_Passcode, false);
    }
}
