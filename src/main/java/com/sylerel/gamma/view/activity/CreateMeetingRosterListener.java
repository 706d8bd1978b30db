/*
 * Handles contact-list gestures on the create-meeting screen. A click with a null item opens
 * RosterActivity for a result. A long press on any contact other than the screen's own roster item
 * asks for confirmation before removing that contact.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.Intent;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.adapter.ContactAdapter;
import com.sylerel.gamma_telstra.R;

final class CreateMeetingRosterListener implements ContactAdapter.ContactActionListener {

  final CreateMeetingActivity activity;

  CreateMeetingRosterListener(CreateMeetingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onContactClick(RosterItem item) {
    // Only the null item starts the picker; clicks on real contacts do nothing.
    if (item == null) {
      activity.startActivityForResult(new Intent(activity, RosterActivity.class), 20177);
    }
  }

  @Override
  public final void onContactLongClick(final RosterItem item) {
    if (!item.jid.equals(activity.rosterItem.jid)) {
      new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.detailsRemoveTitle))
          .setMessage(activity.getString(R.string.detailsRemoveMessage))
          .setPositiveButton(activity.getString(R.string.detailsConfirmYes), new CreateMeetingRemoveListener(this, item))
          .setNegativeButton(activity.getString(R.string.detailsConfirmNo), null).show();
    }
  }
}
