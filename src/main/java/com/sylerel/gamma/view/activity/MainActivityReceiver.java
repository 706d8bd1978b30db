/*
 * Routes main screen broadcasts by action: mute changes, contact list reloads, new messages,
 * connection state and unread clearing. Incoming and outgoing messages share one insert handler.
 * Unlike the chat receiver, it has no roster item guard; only intents without an action are
 * dropped.
 */
package com.sylerel.gamma.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MainActivityReceiver extends BroadcastReceiver {
    final MainActivity activity;

    MainActivityReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "broadcast_update_roster_mute":
                MainActivity.updateRosterMute(activity, intent);
                break;
            case "broadcast_update_contact_list":
                // A contact list update reloads the whole roster instead of patching one entry.
                activity.loadRoster();
                break;
            case "broadcast_incoming_message":
            // Both message directions fall through to the same insert call.
            case "broadcast_outgoing_message":
                MainActivity.insertNewMessage(activity, intent);
                break;
            case "broadcast_update_connection_state":
                MainActivity.handleConnectionState(activity, intent);
                break;
            // An action not listed in the switch is ignored.
            case "broadcast_clear_unread":
                MainActivity.clearUnread(activity, intent);
                break;
        }
    }
}
