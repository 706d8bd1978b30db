/*
 * Receives roster broadcasts and passes each one, by its action string, to a handler on the owning
 * RosterTabs. A contact-list update reloads the roster asynchronously. Incoming and outgoing
 * message broadcasts share one handler. Each other action maps to one static RosterTabs handler.
 * Intents whose action is null or not listed are ignored.
 */
package com.sylerel.gamma.view.roster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RosterBroadcastReceiver extends BroadcastReceiver {
    final RosterTabs owner;

    RosterBroadcastReceiver(RosterTabs owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A switch on a null String would throw NullPointerException, so intents with no action
        // return here.
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "broadcast_update_contact_list":
                owner.loadRosterAsync();
                break;
            case "broadcast_incoming_message":
            case "broadcast_outgoing_message":
                RosterTabs.handleMessageBroadcast(owner, intent);
                break;
            case "broadcast_delete_message":
                RosterTabs.handleDeleteMessage(owner, intent);
                break;
            case "broadcast_clear_unread":
                RosterTabs.handleClearUnread(owner, intent);
                break;
            case "broadcast_update_roster_mute":
                RosterTabs.handleRosterMuteUpdate(owner, intent);
                break;
            case "broadcast_update_roster_favourite":
                RosterTabs.handleRosterFavouriteUpdate(owner, intent);
                break;
            case "broadcast_update_meeting_status":
                RosterTabs.handleMeetingStatusUpdate(owner, intent);
                break;
            case "broadcast_delete_roster":
                RosterTabs.handleDeleteRoster(owner, intent);
                break;
            case "broadcast_update_chat_list":
                // The chat-list update handler receives only the owner, not the intent.
                RosterTabs.handleChatsUpdate(owner);
                break;
        }
    }
}
