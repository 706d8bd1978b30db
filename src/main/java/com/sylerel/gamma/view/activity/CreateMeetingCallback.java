/*
 * Receives the outcome of creating a meeting. On success it hides the progress dialog if it is
 * showing, opens ChatActivity for the new meeting's roster item and closes the creating screen. On
 * error it shows an alert whose button also closes the screen.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma_telstra.R;

final class CreateMeetingCallback implements com.sylerel.gamma.xmpp.chat.ChatManager.MeetingCallback {

  final CreateMeetingActivity activity;

  CreateMeetingCallback(CreateMeetingActivity activity) {
    this.activity = activity;
  }

  private void showConnectionError() {
    MessageHelper.showAlert(activity, activity.getString(R.string.general_error_title),
        activity.getString(R.string.create_meeting_error_message), (dialog, which) -> onErrorDismiss(dialog, which));
  }

  private void onErrorDismiss(DialogInterface dialog, int which) {
    dialog.dismiss();
    activity.finish();
  }

  @Override
  public final void onMeetingUpdated(RosterItem meetingRoster) {
    // Dismisses only when the progress view exists and is on screen.
    if (activity.progressDialog.getView() != null && activity.progressDialog.getView().isShown()) {
      activity.progressDialog.dismiss();
    }
    Intent intent = new Intent(activity, ChatActivity.class);
    intent.putExtra("roster_item", meetingRoster);
    activity.startActivity(intent);
    activity.finish();
  }

  @Override
  public final void onMeetingError(String message) {
    // runOnUiThread builds the alert on the main thread whichever thread reports the error; the
    // error text itself is not shown.
    activity.runOnUiThread(() -> showConnectionError());
  }
}
