/*
 * Completes an email registration retry: it always closes the task's progress dialog, then on
 * success returns RESULT_OK and closes the activity, or otherwise shows the registration error
 * with the given title.
 */
package com.sylerel.gamma.view.activity;

import android.app.Activity;

import com.sylerel.gamma.util.RegistrationHelper;

final class EmailRegistrationResultListener implements RegistrationHelper.RegistrationCallback {
  final EmailRegistrationTask runnable;

  EmailRegistrationResultListener(EmailRegistrationTask runnable) {
    this.runnable = runnable;
  }

  @Override
  public final void uiCallbackAction(boolean isSuccess, String errorTitle) {
    runnable.dialog.dismiss();
    if (isSuccess) {
      runnable.activity.setResult(Activity.RESULT_OK);
      runnable.activity.finish();
    } else {
      EmailRegistrationActivity.showRegistrationError(runnable.activity, errorTitle);
    }
  }
}
