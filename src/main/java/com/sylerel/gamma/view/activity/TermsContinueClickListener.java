/*
 * Opens registration on tap; the terms screen is not finished here, so it stays on the back stack.
 */
package com.sylerel.gamma.view.activity;

import android.content.Intent;
import android.view.View;

final class TermsContinueClickListener implements View.OnClickListener {
    final TermsConditionActivity activity;

    TermsContinueClickListener(TermsConditionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        activity.startActivity(intent);
    }
}
