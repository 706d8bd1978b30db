/*
 * Opens the profile photo dialog on tap; the dialog must already exist before the first tap.
 */
package com.sylerel.gamma.view.activity;

import android.view.View;

final class ProfileDialogClickListener implements View.OnClickListener {
    final ProfileActivity activity;

    ProfileDialogClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.photoDialog.show();
    }
}
