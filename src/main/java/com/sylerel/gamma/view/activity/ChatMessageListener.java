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
    MessageItem message = chatActivity.messageItems.get(position);
    if (message.payload != null) {
      ChatActivity.openAttachment(chatActivity, position);
    }
  }

  @Override
  public final void onMessageClick(MessageItem item) {
    new StringBuilder("long click ").append(item.body);
    ChatActivity.showMessageOptions(chatActivity, item);
  }

  @Override
  public final void onMessageLongClick(MessageItem item) {
    ChatActivity.prepareResend(chatActivity, item);

    if (item.subject != null || item.payload != null) {
      chatActivity.app.chatService.chatManager.sendMediaAsync(item, chatActivity.passcodeVault.getSendKeys(chatActivity.rosterItem), false, true);
    } else {
      chatActivity.app.chatService.chatManager.sendMessage(item, false, true);
    }
  }
}
