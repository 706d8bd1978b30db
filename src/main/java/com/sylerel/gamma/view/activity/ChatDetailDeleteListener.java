package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

final class ChatDetailDeleteListener implements DialogInterface.OnClickListener {

  final ChatDetailSettings owner;

  ChatDetailDeleteListener(ChatDetailSettings owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id) {
    ChatDetailActivity.deleteChat(owner.activity);
  }
}
