/*
 * Positive-button handler of the remove-participant dialog: it removes the participant with the
 * captured roster item's jid through the parent listener's activity.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

import com.sylerel.gamma.data.model.RosterItem;

final class CreateMeetingRemoveListener implements DialogInterface.OnClickListener {
  final CreateMeetingRosterListener parent;
  final RosterItem item;

  CreateMeetingRemoveListener(final CreateMeetingRosterListener parent, RosterItem item) {
    this.parent = parent;
    this.item = item;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    parent.activity.removeParticipant(item.jid);
  }
}
