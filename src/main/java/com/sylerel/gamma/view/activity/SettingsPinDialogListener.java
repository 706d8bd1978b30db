/*
 * Acts on the PIN dialog's confirm from settings, with the branch chosen by pinEnabled and
 * pinPolicy. Enabled with policy 2 removes the PIN through an unlock call. Disabled with policy 1
 * opens PinActivity to create a PIN. Enabled with any other policy opens create-and-enter mode
 * only when the passcode fails the password pattern. Disabled with any policy but 1 does nothing.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma_telstra.R;

final class SettingsPinDialogListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;
    final String passcode;

    SettingsPinDialogListener(SettingsActivity activity, String passcode) {
        this.activity = activity;
        this.passcode = passcode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The order of checks matters: enabled with policy 2 is tested before the general enabled
        // branch, so it never reaches the pattern check.
        if (activity.settings.pinEnabled && activity.settings.pinPolicy == 2) {
            //Removing pin
            MessageHelper.unlockWithPin(activity, "PASSCODE_PLACEHOLDER".toCharArray(),
                    activity.getString(R.string.removeing_your_pin), false);
        } else if (!activity.settings.pinEnabled && activity.settings.pinPolicy == 1) {
            //need to create a new pin
            Intent pinIntent = new Intent(activity, PinActivity.class);
            pinIntent.putExtra(PinActivity.createPinExtra, true);
            // The back button is turned off, so PIN creation cannot be skipped once started.
            pinIntent.putExtra(PinActivity.backButtonAllowedExtra, false);
            activity.startActivityForResult(pinIntent, SettingsActivity.ACTIVITY_REQUEST_CREATE_PIN);
        } else if (activity.settings.pinEnabled) {
            // A passcode that matches the pattern does nothing; for example, if the pattern wants
            // six digits and the passcode is "1234", the change flow starts.
            if (!MessageHelper.matchesPattern(passcode, activity.settings.passwordRegex)) {
                //Changing pin
                Intent pinIntent = new Intent(activity, PinActivity.class);
                pinIntent.putExtra(PinActivity.createPinExtra, true);
                // showEnterExtra also shows the enter step, which makes this a change of PIN, not
                // a first creation.
                pinIntent.putExtra(PinActivity.showEnterExtra, true);
                pinIntent.putExtra(PinActivity.backButtonAllowedExtra, false);
                activity.startActivityForResult(pinIntent, SettingsActivity.ACTIVITY_REQUEST_CREATE_PIN);
            }
        }
    }
}
