/*
 * Mirrors a compound button's checked state into the favourite flag of the roster item held by the
 * owning detail screen.
 */
package com.sylerel.gamma.view.activity;

import android.widget.CompoundButton;

final class ChatDetailFavouriteListener implements CompoundButton.OnCheckedChangeListener {
  final ChatDetailActivity owner;

  ChatDetailFavouriteListener(ChatDetailActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    owner.rosterItem.favourite = isChecked;
  }
}
