/*
 * Routes gestures from the chat's message list back into ChatActivity: a tap on a row opens its
 * attachment, a long press shows the message options, and a message click resends that message.
 */
package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.view.adapter.MessageAdapter;

final class ChatMessageListener implements MessageAdapter.MessageListener {
  final ChatActivity chatActivity;

  ChatMessageListener(ChatActivity activity) {
    chatActivity = activity;
  }

  @Override
  public final void onItemClick(int position) {
    MessageItem message = chatActivity.messages.get(position);
    // Rows without a payload have nothing to open, so the tap is ignored.
    if (message.payload != null) {
      chatActivity.openAttachment(position);
    }
  }

  @Override
  public final void onMessageLongClick(MessageItem item) {
    chatActivity.showMessageOptions(item);
  }

  @Override
  public final void onMessageClick(MessageItem item) {
    chatActivity.prepareResend(item);

    // A message with a subject or payload goes through the media path with the roster contact's
    // recipient keys; plain text uses sendMessage.
    if (item.subject != null || item.payload != null) {
      chatActivity.app.xmppConnection.chatManager.sendMediaAsync(item, chatActivity.keyManager.getRecipientKeys(chatActivity.rosterItem), false, true);
    } else {
      chatActivity.app.xmppConnection.chatManager.sendMessage(item, false, true);
    }
  }
}
