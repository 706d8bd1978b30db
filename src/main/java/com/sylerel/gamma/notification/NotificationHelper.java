/*
 * Builds and posts the app's Android notifications: per-contact chat notifications with an inbox
 * of pending lines, a group summary over them, a foreground connection-status notification, a
 * generic one-off notice, and a sound-and-vibration alert. postMessageNotification stores the new
 * message, reloads every pending entry from the message store and re-posts one notification per
 * contact through buildChatNotification. Once two or more contacts are pending, it also posts the
 * summary from buildGroupNotification. clearNotifications removes one contact's entries and then
 * cancels or rebuilds the summary. All builders post to the one channel that
 * createNotificationChannel registers, and sound and vibration follow the shared Settings2
 * preferences.
 */
package com.sylerel.gamma.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.GammaBroadcastReceiver;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.PendingTransfer;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.util.BadgeHelper;
import com.sylerel.gamma.view.activity.ChatActivity;
import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.view.activity.SplashActivity;
import com.sylerel.gamma_telstra.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NotificationHelper {

    /**
     * Action string set on the delete intent of the generic notification, carried by the broadcast
     * sent to GammaBroadcastReceiver when that notification is dismissed.
     */
    public static String deleteAction = "push_notification_delete_action";

    /**
     * Group key shared by every chat notification and the summary, so the system bundles them
     * under the summary.
     */
    private static final String NOTIFICATION_GROUP = "Gamma_notification";

    /**
     * Fixed id of the group summary; postMessageNotification posts it and clearNotifications
     * cancels or replaces it under this same id.
     */
    private static final int GROUP_SUMMARY_ID = 2017;

    /**
     * Single id for generic notifications, so each new one replaces the previous one instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 2990;

    /**
     * The lookup must hold a non-empty list under rosterItem.xmppJid, or the size and last-element
     * calls below fail. notificationId is the one the notification is posted under.
     */
    private static NotificationCompat.Builder buildChatNotification(Context context, RosterItem rosterItem, String messageBody, Bitmap largeIcon, Map<String, List<PendingTransfer>> messageLookup, int notificationId) {

        // Its entries are read by index below, and the last one is used as the latest.
        List<PendingTransfer> dataSet = messageLookup.get(rosterItem.jid);

        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("roster_item", rosterItem);

        NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle();

        String title;
        String summaryText;
        // Example: three pending entries give a title built from the nickname and 3 plus the
        // multi-message summary; one entry gives the bare nickname and the single-message text,
        // which still receives the count of 1.
        if (dataSet.size() > 1) {
            title = String.format(Locale.getDefault(), context.getString(R.string.notification_message_title), rosterItem.nickname, dataSet.size());
            summaryText = String.format(Locale.getDefault(), context.getString(R.string.notification_multi_new_message), dataSet.size());
        }
        else {
            title = rosterItem.nickname;
            summaryText = String.format(Locale.getDefault(), context.getString(R.string.notification_single_new_message), dataSet.size());
        }

        // Walks from the last index down, so with entries 0..2 the inbox shows 2, 1, 0, with the
        // latest line on top.
        for (int i = messageLookup.get(rosterItem.jid).size() - 1; i >= 0; i--) {
            summaryStyle.addLine(dataSet.get(i).path);
        }

        summaryStyle.setBigContentTitle(title);
        summaryStyle.setSummaryText(summaryText);

        // Each chat intent takes its contact's notification id as request code. Extras are not
        // part of PendingIntent identity, so a shared code with FLAG_UPDATE_CURRENT would let the
        // last contact's roster_item overwrite every other chat's.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_01_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messageBody)
                .setLargeIcon(largeIcon)
                .setAutoCancel(false)
                .setSound(null)
                .setWhen(dataSet.get(dataSet.size() - 1).size)
                .setShowWhen(true)
                .setStyle(summaryStyle)
                .setGroup(NOTIFICATION_GROUP)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Settings2 settings = GammaApplication.getPreferences(context);
        int defaults = 0;
        // A status mode of "dnd" in any letter case leaves defaults at 0 and the sound null, so
        // the notification neither sounds nor vibrates.
        if (!settings.statusMode.equalsIgnoreCase("dnd")) {
            if (settings.soundEnabled) {
                // With no custom sound, the system default comes from the DEFAULT_SOUND flag. With
                // a custom sound, its URI replaces the null set on the builder and DEFAULT_SOUND
                // stays off, because that flag would take the place of the explicit sound.
                if (settings.notificationSound == null) {
                    defaults |= Notification.DEFAULT_SOUND;
                }
                else {
                    builder.setSound(Uri.parse(settings.notificationSound));
                }
            }
            if (settings.vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        builder.setDefaults(defaults);

        return builder;
    }

    /**
     * Builds the group summary from the same contact-to-entries map. The map must hold at least
     * one entry, because the single-contact branch takes the first entry with iterator().next(),
     * which throws on an empty map.
     */
    private static NotificationCompat.Builder buildGroupNotification(Context context, Map<String, List<PendingTransfer>> messageLookup) {

        RosterStore rosterStore = Database.getRosterStore(context);

        String contentTitle = context.getString(R.string.app_name);
        String contentText;

        Bitmap icon;
        NotificationCompat.InboxStyle summaryStyle;
        PendingIntent actionPendingIntent;
        // Example with several contacts: A with 3 entries and B with 2 give two inbox lines
        // formatted from each nickname and count, totalMessages of 5, and summary text formatted
        // from 5 and 2; tapping opens MainActivity.
        if (messageLookup.size() > 1) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon_white);
            summaryStyle = new NotificationCompat.InboxStyle();
            int totalMessages = 0;
            for (String jid : messageLookup.keySet()) {
                List<PendingTransfer> transfers = messageLookup.get(jid);
                RosterItem rosterItem = Database.getRosterStore(context).getRosterItem(jid);
                summaryStyle.addLine(String.format(Locale.getDefault(), context.getString(R.string.notification_message_title), rosterItem.nickname, transfers.size()));
                totalMessages += transfers.size();
            }
            contentText = String.format(Locale.getDefault(), context.getString(R.string.notification_group_summary), totalMessages, messageLookup.size());
            actionPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            // With one contact, the summary mirrors that contact's chat notification: it lists
            // every entry in stored order, uses the contact's avatar and nickname, and opens
            // ChatActivity for it.
            Map.Entry<String, List<PendingTransfer>> summaryEntry = messageLookup.entrySet().iterator().next();
            String rosterItemJid = summaryEntry.getKey();
            List<PendingTransfer> summaryDataSet = summaryEntry.getValue();
            RosterItem rosterItem = rosterStore.getRosterItem(rosterItemJid);
            summaryStyle = new NotificationCompat.InboxStyle();
            for (PendingTransfer transfer : summaryDataSet)
                summaryStyle.addLine(transfer.path);
            int messageCount = summaryDataSet.size();
            icon = rosterStore.loadAvatar(context, rosterItemJid);
            contentTitle = rosterItem.nickname;
            contentText = String.format(Locale.getDefault(), context.getString(messageCount > 1 ? R.string.notification_multi_new_message : R.string.notification_single_new_message), messageCount);

            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("roster_item", rosterItem);
            actionPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        summaryStyle.setBigContentTitle(contentTitle);
        summaryStyle.setSummaryText(contentText);

        // No sound or defaults are set here, unlike buildChatNotification.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setLargeIcon(icon)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP)
                .setStyle(summaryStyle)
                .setContentIntent(actionPendingIntent);

        return notification;

    }

    /**
     * Channel id passed to every builder here; on Android 8 and later a notification posted to a
     * channel that has not been created is not shown, so createNotificationChannel has to run
     * first.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Gamma_notification_channel_id";

    /**
     * Registers the channel with default importance and a fixed name string; NotificationChannel
     * exists only from API 26.
     */
    public static void createNotificationChannel(Context context) {

        CharSequence name = "Gamma_notification_channel_name";

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

    }


    /**
     * Shows the connection state as the ongoing notification of the XMPP service by making that
     * service foreground.
     */
    public static void showConnectionStatus(Context context, ConnectionState connState) {

        GammaApplication gammaApplication = GammaApplication.getInstance(context);

        String statusText = context.getString(R.string.conn_no_network);
        // Any state other than the three checked ones, including null, shows the no-network text.
        if (connState == ConnectionState.PASSCODE_REQUIRED)
            statusText = context.getString(R.string.conn_notready);
        else if (connState == ConnectionState.ONLINE)
            statusText = context.getString(R.string.status_available);
        else if (connState == ConnectionState.CONNECTING)
            statusText = context.getString(R.string.conn_connecting);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP closes activities above an existing MainActivity rather than stacking another
        // copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setTicker(context.getString(R.string.app_name))
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_app_icon_white)
                .setContentText(statusText)
                .setLargeIcon(null)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .build();

        // Assigning replaces the flags that build() set; these three keep the notification ongoing
        // and not clearable by the user.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        // The id is fixed at 1, so each call updates the same foreground notification, which
        // stopForegroundStatus removes.
        gammaApplication.xmppService.startForeground(1, mNotification);
    }


    public static void notifyNewMessage(Context context, MessageItem message) {
        // The counter rises by one for every message, even one with no sender or body, and the
        // badge is set to the new count in every case.
        int unreadCount = SopranoGCMListener.getUnreadCounter().addAndGet(1);

        if (message.sender != null && message.body != null) {
            postMessageNotification(context, message.sender, message.body);
        }

        BadgeHelper.updateBadge(context, unreadCount);
    }

    /**
     * Drops one contact's pending entries and its notification, then cancels the summary when
     * nothing is pending or rebuilds it from what remains.
     */
    public static void clearNotifications(Context context, String xmppJid) {

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        MessageStore rosterStore = Database.getMessageStore(context);

        // The id is read before the jid's rows are deleted from the notification table; it is the
        // same id postMessageNotification posted under.
        int notificationId = rosterStore.notificationIdFor(xmppJid);

        rosterStore.database.delete("notification", "jid = ?", new String[]{xmppJid});

        // If the service is unavailable, the rows are still deleted but nothing is cancelled.
        if (mNotifyMgr != null) {

            mNotifyMgr.cancel(notificationId);

            // Remove summary notification
            if (rosterStore.hasNoNotifications()) {
                mNotifyMgr.cancel(GROUP_SUMMARY_ID);
            } else {
                // With one contact left, the rebuilt summary takes the single-contact form,
                // although postMessageNotification posts a summary only for two or more contacts.
                mNotifyMgr.notify(GROUP_SUMMARY_ID, buildGroupNotification(context, rosterStore.loadNotifications()).build());
            }
        }

    }

    /**
     * Records messageBody as a pending entry for the contact and re-posts the notifications of
     * every contact with pending entries.
     */
    public static void postMessageNotification(Context context, String rosterItemJid, String messageBody) {

        RosterStore rosterStore = Database.getRosterStore(context);

        MessageStore messageStore = Database.getMessageStore(context);

        RosterItem rosterItem = rosterStore.getRosterItem(rosterItemJid);
        // A jid missing from the roster returns before saving, so nothing is stored for it.
        if (rosterItem == null) {
            return;
        }

        messageStore.saveNotification(rosterItemJid, messageBody);

        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);

        Map<String, List<PendingTransfer>> messageLookup = messageStore.loadNotifications();

        // Every pending contact is re-posted, not only the sender, each built with the sound and
        // vibration defaults from the settings; ids come from the message store, so each contact
        // keeps its own notification.
        for (String jid : messageLookup.keySet()) {
            List<PendingTransfer> dataSet = messageLookup.get(jid);
            // The last entry's path becomes the collapsed text, the same line the inbox lists
            // first.
            String message = dataSet.get(dataSet.size() - 1).path;
            Bitmap largeIcon = rosterStore.loadAvatar(context, jid);
            int notificationId = messageStore.notificationIdFor(jid);
            NotificationCompat.Builder notification = buildChatNotification(context, rosterStore.getRosterItem(jid), message, largeIcon, messageLookup, notificationId);
            mNotifyMgr.notify(notificationId, notification.build());
        }

        // A single pending contact gets no summary; two or more get one under GROUP_SUMMARY_ID.
        if (messageLookup.size() > 1) {
            // Build summary notification
            mNotifyMgr.notify(GROUP_SUMMARY_ID, buildGroupNotification(context, messageLookup).build());
        }

    }

    /**
     * Passing true also removes the status notification posted by showConnectionStatus.
     */
    public static void stopForegroundStatus(Context context) {
        GammaApplication gammaApplication = GammaApplication.getInstance(context);
        gammaApplication.xmppService.stopForeground(true);
    }

    /**
     * Posts a one-off notice that opens SplashActivity and clears itself when tapped.
     */
    public static void showGenericNotification(Context context, String message) {
        Settings2 settings = GammaApplication.getPreferences(context);
        String title = context.getString(R.string.app_name);

        Intent resultIntent = new Intent(context, SplashActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setTicker(title)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setSound(null)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentText(message);

        // Unlike the chat path, the dnd status is not checked here. With sound on and a custom
        // URI, that URI is set and defaults go back to 0, so only vibration can be added; with
        // sound on and no URI, DEFAULT_SOUND is used.
        int defaults = 0;

        if (settings.soundEnabled) {
            defaults = Notification.DEFAULT_SOUND;
            if (settings.notificationSound != null) {
                builder.setSound(Uri.parse(settings.notificationSound));
                defaults = 0;
            }
        }
        if (settings.vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.setDefaults(defaults);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        Intent deleteIntent = new Intent(context, GammaBroadcastReceiver.class);
        deleteIntent.setAction(NotificationHelper.deleteAction);
        // Dismissing the notice sends a broadcast with deleteAction to GammaBroadcastReceiver; it
        // uses request code 0 and no flags.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
        mNotifyMgr.notify(NOTIFICATION_ID, notification);

    }

    /**
     * Plays immediately, without posting a notification, and only with sound turned on. In dnd
     * the default notification sound still plays and only vibration is skipped.
     */
    public static void playNotificationAlert(Context context) {
        Settings2 settings = GammaApplication.getPreferences(context);
        // Starts from the system default notification sound; only the non-dnd branch below can
        // switch it.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        boolean vibrate = false;
        boolean dnd = false;

        if (settings.statusMode.equalsIgnoreCase("dnd"))
            dnd = true;


        if (!dnd) {
            if (settings.soundEnabled) {
                if (settings.notificationSound != null) {
                    // A custom sound setting switches to the app's bundled in_chat sound rather
                    // than the stored URI.
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.in_chat);
                }
            }

            vibrate = settings.vibrate;
        }
        if (settings.soundEnabled) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
            ringtone.play();
        }

        // vibrate is still false in dnd, so only the settings flag read outside dnd can turn it
        // on.
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibrate for 500 milliseconds
                vibrator.vibrate(500);
            }
        }

    }

}
