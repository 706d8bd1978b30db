/*
 * Yes-button handler of the leave-meeting dialog; reaches ChatDetailActivity through the
 * LeaveMeetingClickListener that created it and calls leaveMeeting regardless of which button
 * fired.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;

final class LeaveMeetingConfirmListener implements DialogInterface.OnClickListener {

    final LeaveMeetingClickListener parent;

    LeaveMeetingConfirmListener(LeaveMeetingClickListener parent) {
        this.parent = parent;
    }

    /**
     * Listener triggered when user click on 'yes' button
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        parent.activity.leaveMeeting();
    }
}
