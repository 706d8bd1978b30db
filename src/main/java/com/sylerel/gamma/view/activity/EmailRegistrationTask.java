/*
 * Runnable that restarts registration matching through a new RegistrationHelper, handing it a
 * listener that later uses this task's activity and dialog to report the outcome.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;

import com.sylerel.gamma.util.RegistrationHelper;

final class EmailRegistrationTask implements Runnable {
  final EmailRegistrationActivity activity;
  final AlertDialog dialog;

  EmailRegistrationTask(EmailRegistrationActivity activity, AlertDialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    RegistrationHelper helper = new RegistrationHelper(activity.app, new EmailRegistrationResultListener(this));
    helper.restartMatch();
  }
}
