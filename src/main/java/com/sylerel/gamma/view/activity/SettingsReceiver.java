/*
 * Reloads the PIN policy or closes the settings screen, depending on the broadcast's action.
 */
package com.sylerel.gamma.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SettingsReceiver extends BroadcastReceiver {
    final SettingsActivity activity;

    SettingsReceiver(SettingsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        // Only the two listed actions act; the app-exit broadcast finishes this activity.
        switch (i.getAction()) {
            case "broadcast_update_pin_policy":
                activity.reloadPinPolicy();
                break;
            case "broadcast_exit_app":
                activity.finish();
                break;
        }
    }
}
