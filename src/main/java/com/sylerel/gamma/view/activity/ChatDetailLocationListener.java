/*
 * Mirrors a compound button into the geolocation setting of the owning screen's roster item as an
 * int: checked stores 1, unchecked -1.
 */
package com.sylerel.gamma.view.activity;

import android.widget.CompoundButton;

final class ChatDetailLocationListener implements CompoundButton.OnCheckedChangeListener {
  final ChatDetailActivity owner;

  ChatDetailLocationListener(ChatDetailActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    owner.rosterItem.geolocationAllowed = (isChecked ? 1 : -1);
  }
}
