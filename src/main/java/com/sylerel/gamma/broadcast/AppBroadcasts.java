/*
 * Static helpers that post in-process broadcasts through LocalBroadcastManager, each with a fixed
 * action string and, for some, a MessageItem, RosterItem or jid extra. Receivers must register for
 * these same action strings and read extras under the same keys ("message_item", "roster_item",
 * "jid"). sendClearUnread is the only helper that also acts directly, removing notifications for
 * the jid.
 */
package com.sylerel.gamma.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.notification.NotificationHelper;

public final class AppBroadcasts {

    /**
     * Carries no extras, so a receiver learns only that the contact list changed and must reload
     * it itself.
     */
    public static void sendContactListUpdate(Context context) {
        Intent intent = new Intent("broadcast_update_contact_list");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send status update broadcast
     */
    public static void sendMessageStatusUpdate(Context context, MessageItem item) {
        Intent intent = new Intent("broadcast_update_message_status");
        // The "message_item" key is also used by sendDeleteComposingMessage, so receivers tell the
        // two events apart by action, not by extra.
        intent.putExtra("message_item", item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Send Meeting Status Update Event
     */

    public static void sendMeetingStatusUpdate(Context context, RosterItem status) {
        Intent intent = new Intent("broadcast_update_meeting_status");
        // The item goes under "roster_item", the same key sendRosterItemUpdate uses, whatever the
        // parameter is named.
        intent.putExtra("roster_item", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Clear Notifications & broadcast
     */

    public static void sendClearUnread(Context context, String jid) {
        Intent intent = new Intent("broadcast_clear_unread");
        intent.putExtra("jid", jid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Besides broadcasting, clears the notifications for the same jid through
        // NotificationHelper.
        NotificationHelper.clearNotifications(context, jid);
    }

    /**
     * Exit the application
     */

    public static void sendExitApp(Context context) {
        Intent i = new Intent("broadcast_exit_app");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * delete a composing message
     */

    public static void sendDeleteComposingMessage(Context context, MessageItem message) {
        Intent intent = new Intent("broadcast_delete_composing_message");
        intent.putExtra("message_item", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send roster item update event
     */
    public static void sendRosterItemUpdate(Context context, RosterItem item) {
        Intent intent = new Intent("broadcast_update_roster_item");
        intent.putExtra("roster_item", item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send Chat List update event
     */

    public static void sendChatListUpdate(Context context) {
        Intent intent = new Intent("broadcast_update_chat_list");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
