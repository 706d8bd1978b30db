/*
 * Forwards chat broadcasts to the chat activity, matching each intent's action string to one
 * handler. The intent itself is passed on, so each handler reads its own extras from it. The
 * activity must have been created before registering, since every call goes through its reference.
 */
package com.sylerel.gamma.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ChatBroadcastReceiver extends BroadcastReceiver {
    final ChatActivity activity;

    ChatBroadcastReceiver(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts arriving before the activity holds a roster item are dropped, because most
        // handlers act on that item; intents with no action cannot be matched and are dropped too.
        if (activity.rosterItem == null || intent.getAction() == null) return;
        // Matching is exact on the action string, and an action outside these cases falls through
        // with no effect.
        switch (intent.getAction()) {
            case "broadcast_delete_composing_message":
                activity.deleteComposingMessage(intent);
                break;
            case "broadcast_add_composing_message":
                activity.addComposingMessage(intent);
                break;
            case "broadcast_outgoing_message":
                activity.handleOutgoingMessage(intent);
                break;
            case "broadcast_incoming_message":
                activity.handleIncomingMessage(intent);
                break;
            case "broadcast_update_message_status":
                activity.updateMessageStatus(intent);
                break;
            case "broadcast_update_roster_item":
                activity.updateRosterItem(intent);
                break;
            case "broadcast_update_roster_mute":
                activity.updateRosterMute(intent);
                break;
            case "broadcast_clear_chat":
                activity.clearChat(intent);
                break;
            case "broadcast_update_connection_state":
                activity.updateConnectionState(intent);
                break;
            case "broadcast_update_meeting_status":
                activity.updateMeetingStatus(intent);
                break;
            case "broadcast_delete_message":
                activity.deleteMessage(intent);
                break;
            // Progress updates arrive under their own action, separate from status updates, so
            // each reaches its own handler.
            case "broadcast_update_msg_progress":
                activity.updateMessageProgress(intent);
                break;
        }
    }
}
