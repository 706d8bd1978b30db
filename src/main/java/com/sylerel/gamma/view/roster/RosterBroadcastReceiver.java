package com.sylerel.gamma.view.roster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps broadcast actions onto RosterTabs handlers. Actions not listed here are ignored.
 */
final class RosterBroadcastReceiver extends BroadcastReceiver {
    final RosterTabs owner;

    RosterBroadcastReceiver(RosterTabs owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context localContext, Intent intent) {
        // A switch on a null String throws NullPointerException, so broadcasts without an action
        // are dropped here.
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "broadcast_update_contact_list":
                owner.updateContactList();
                break;
            // Incoming and outgoing messages share one handler, which receives the whole intent.
            case "broadcast_incoming_message":
            case "broadcast_outgoing_message":
                owner.handleMessageBroadcast(intent);
                break;
            case "broadcast_delete_message":
                owner.handleDeleteMessage(intent);
                break;
            case "broadcast_clear_unread":
                owner.handleClearUnread(intent);
                break;
            case "broadcast_update_roster_mute":
                owner.handleRosterMuteUpdate(intent);
                break;
            case "broadcast_update_roster_favourite":
                owner.handleRosterFavouriteUpdate(intent);
                break;
            case "broadcast_update_meeting_status":
                owner.handleMeetingStatusUpdate(intent);
                break;
            case "broadcast_delete_roster":
                owner.handleDeleteRoster(intent);
                break;
            case "broadcast_update_chat_list":
                owner.handleChatsUpdate();
                break;
        }
    }
}
