/*
 * Receives the result of a meeting update made before sending a media message. It carries the
 * pending message. On success it closes the meeting dialog and sends the message with the returned
 * roster item; on error it closes the dialog and shows the error text.
 */
package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.xmpp.chat.ChatManager;

final class ChatMessageCallback implements ChatManager.MeetingCallback {
    final ChatActivity activity;
    final MessageItem message;

    ChatMessageCallback(ChatActivity activity, MessageItem message) {
        this.activity = activity;
        this.message = message;
    }

    private void showError(String error) {
        activity.showError(error);
    }

    @Override
    public void onMeetingUpdated(RosterItem item) {
        // The null check skips dismiss when the dialog has no view, and isShown skips it when the
        // view is not on screen.
        if (activity.meetingDialog.getView() != null && activity.meetingDialog.getView().isShown())
            activity.meetingDialog.dismiss();
        // The item returned by the update is what the message is sent against, not the one held
        // before.
        activity.sendMediaMessage(message, item);
    }

    @Override
    public void onMeetingError(String error) {
        if (activity.meetingDialog.getView() != null && activity.meetingDialog.getView().isShown())
            activity.meetingDialog.dismiss();
        // The error is posted to the UI thread, so showError runs there whatever thread delivers
        // the callback.
        activity.runOnUiThread(() -> showError(error));
    }
}
