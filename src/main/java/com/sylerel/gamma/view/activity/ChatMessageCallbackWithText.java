/*
 * Receives the result of a meeting update made before sending a text message. It holds both the
 * message and its text until the update completes. Success closes the meeting dialog and sends the
 * text with the updated roster item; failure closes the dialog and shows the error.
 */
package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.xmpp.chat.ChatManager;

final class ChatMessageCallbackWithText implements ChatManager.MeetingCallback {
    final ChatActivity activity;
    final MessageItem message;
    final String text;

    ChatMessageCallbackWithText(ChatActivity activity, MessageItem message, String text) {
        this.activity = activity;
        this.message = message;
        this.text = text;
    }

    private void showError(String error) {
        activity.showError(error);
    }

    @Override
    public void onMeetingUpdated(RosterItem item) {
        // Dismiss is only attempted when the dialog has a view that is on screen.
        if (activity.meetingDialog.getView() != null && activity.meetingDialog.getView().isShown())
            activity.meetingDialog.dismiss();
        // The stored text is sent together with the returned item.
        activity.sendTextMessage(message, text, item);
    }

    @Override
    public void onMeetingError(String error) {
        if (activity.meetingDialog.getView() != null && activity.meetingDialog.getView()
                .isShown()) activity.meetingDialog.dismiss();
        // The error display goes through runOnUiThread, so it runs on the UI thread.
        activity.runOnUiThread(() -> showError(error));
    }
}
