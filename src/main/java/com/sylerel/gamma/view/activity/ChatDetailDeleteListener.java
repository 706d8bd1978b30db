/*
 * Dialog button handler that deletes the meeting through the activity held by its owning
 * DeleteMeetingClickListener; the button id is ignored.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

final class ChatDetailDeleteListener implements DialogInterface.OnClickListener {

  final DeleteMeetingClickListener owner;

  ChatDetailDeleteListener(DeleteMeetingClickListener owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id) {
    owner.activity.deleteMeeting();
  }
}
