/*
 * Watches the message box and, after each edit, starts the typing timer and refreshes the send
 * button.
 */
package com.sylerel.gamma.view.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class ChatInputTextWatcher implements TextWatcher {
    final ChatActivity activity;

    ChatInputTextWatcher(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With no chat manager yet, the watcher returns before doing anything, including the send
        // button update.
        if (activity.app.xmppConnection.chatManager == null) {
            return;
        }
        // The typing timer starts only for non-empty text, but the send button is refreshed either
        // way, so clearing the box still updates it.
        if (activity.userInput.getText().length() > 0) {
            activity.startTypingTimer();
        }
        activity.updateSendButton();
    }
}
