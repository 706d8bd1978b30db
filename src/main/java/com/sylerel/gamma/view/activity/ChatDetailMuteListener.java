/*
 * Mirrors a compound button's checked state into the muted flag of the roster item held by the
 * owning detail screen.
 */
package com.sylerel.gamma.view.activity;

import android.widget.CompoundButton;

final class ChatDetailMuteListener implements CompoundButton.OnCheckedChangeListener {
  final ChatDetailActivity owner;

  ChatDetailMuteListener(ChatDetailActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    owner.rosterItem.muted = isChecked;
  }
}
