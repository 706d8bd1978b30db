/*
 * Turns two local broadcasts into blocking dialogs on the owning BaseActivity. A PIN policy update
 * is checked against the activity's PIN settings and current password, and only a failing check
 * produces a dialog whose OK calls onPolicyDialogOk. An exit broadcast shows an account-locked
 * warning whose OK calls onLockedDialogOk.
 */
package com.sylerel.gamma.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma_telstra.R;

final class PinPolicyReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    PinPolicyReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "broadcast_update_pin_policy": {
                // Captured once, so the message chosen here and the action taken on OK judge the
                // same password.
                String password = new String(activity.keyManager.passwordChars);
                String title = activity.getString(R.string.passcode_policy_changed);
                String message = null;

                // Checks run in order and the first match wins. When none matches, message stays
                // null and no dialog appears.
                if (activity.pinSettings.pinEnabled && activity.pinSettings.pinPolicy == 2) {
                    message = activity.getString(R.string.passcode_policy_none);
                } else if (!activity.pinSettings.pinEnabled && activity.pinSettings.pinPolicy == 1) {
                    message = activity.getString(R.string.passcode_policy_mandatory);
                } else if (activity.pinSettings.pinEnabled && !MessageHelper.matchesPattern(password, activity.pinSettings.passwordRegex)) {
                    message = activity.getString(R.string.passcode_policy_strength);
                }

                if (message != null) {
                    // Replacing any visible dialog keeps at most one policy dialog on screen.
                    if ((activity.passcodeDialog != null) && activity.passcodeDialog.isShowing()) {
                        activity.passcodeDialog.dismiss();
                    }

                    activity.passcodeDialog = new android.support.v7.app.AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(activity.getString(R.string.Ok), (dialog, which) -> activity.onPolicyDialogOk(password, dialog, which))
                            .setCancelable(false)
                            .create();
                    activity.passcodeDialog.setCanceledOnTouchOutside(false);

                    // The dialog is built either way but is shown only while the activity is not
                    // finishing.
                    if (!activity.isFinishing()) {
                        activity.passcodeDialog.show();
                    }
                }
                break;
            }
            case "broadcast_exit_app": {
                // Unlike the policy dialog, this one is not stored in passcodeDialog and closes
                // only through OK.
                new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.msg_account_locked)
                .setPositiveButton(R.string.Ok, (dialog, which) -> activity.onLockedDialogOk(dialog, which))
                .setCancelable(false)
                .show();
            }
            break;
            default:
                break;
        }
    }


}
