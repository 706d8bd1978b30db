/*
 * Turns the three spinner choices of ChatActivity's expiry dialog into the values setExpiry takes.
 * Type and interval positions are remapped and count is the position plus one. For the custom
 * type, count and interval are folded into one recurrence time and the other three values are sent
 * as -1.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;
import android.widget.Spinner;

final class ScheduleDialogListener implements DialogInterface.OnClickListener {

    final ChatActivity activity;
    final Spinner typeSpinner;
    final Spinner intervalSpinner;
    final Spinner countSpinner;

    ScheduleDialogListener(ChatActivity activity, Spinner typeSpinner, Spinner intervalSpinner, Spinner countSpinner) {
        this.activity = activity;
        this.typeSpinner = typeSpinner;
        this.intervalSpinner = intervalSpinner;
        this.countSpinner = countSpinner;
    }

    /**
     * Maps the spinner selections and passes them to the activity
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int type = typeSpinner.getSelectedItemPosition();
        int interval = intervalSpinner.getSelectedItemPosition();
        // Count position 0 means a count of 1.
        int count = countSpinner.getSelectedItemPosition() + 1;

        // Positions 0, 1 and 2 become types 3, 4 and 2; any higher position passes through
        // unchanged.
        if (type == 0) {
            type = 3;
        } else if (type == 1) {
            type = 4;
        } else if (type == 2) {
            type = 2;
        }
        // Interval positions run in reverse: 0 to 4, 1 to 3, 2 to 2, 3 to 1.
        if (interval == 0) {
            interval = 4;
        } else if (interval == 1) {
            interval = 3;
        } else if (interval == 2) {
            interval = 2;
        } else if (interval == 3) {
            interval = 1;
        }

        long recurrence = -1;
        // Type 2 is a custom recurrence computed from count and interval
        if (type == 2) {
            recurrence = com.sylerel.gamma.util.TimeUtils.addToTime(count, interval);
            // E.g. type position 2, count position 1 and interval position 0 call addToTime(2, 4),
            // then setExpiry(-1, -1, -1, recurrence).
            count = interval = type = -1;
        }

        activity.setExpiry(type, interval, count, recurrence);
    }
}
