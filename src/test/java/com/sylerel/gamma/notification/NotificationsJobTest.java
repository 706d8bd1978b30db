package com.sylerel.gamma.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.util.BadgeHelper;
import com.sylerel.gamma.view.activity.ChatActivity;
import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNotificationManager;

/** J12: chat notifications with their summary, cleared on opening the chat; the in-chat alert; the status notification; the badge. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationsJobTest {

    @Test
    public void notificationsFollowTheChats() throws Exception {
        GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();
        try (StandInServer server = new StandInServer()) {
            server.configure(app);
            Peer bea = new Peer(server, "61422222222");
            Peer cal = new Peer(server, "61433333333");
            XMPPService service = Host.bindService();
            // The two-argument register skips the PIN and leaves the main screen set up.
            Phone.register(server, "61411111111");
            assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
            // the status notification follows the connection state
            assertTrue(StandInServer.await(() -> status(service).equals(app.getString(R.string.status_available)), 10000));
            // open reads the peer's roster item, so this waits until Cal's row has arrived before
            // his chat is used.
            assertTrue(StandInServer.await(() -> Database.getRosterStore(app).getRosterItem(cal.jid()) != null, 10000));

            // in Bea's chat, Bea's message plays the in-chat alert; Cal's messages post Cal's notification (Bea's do not)
            ActivityController<ChatActivity> beaChat = open(app, bea);
            send(bea, "hi from bea");
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            // The 500 ms vibration is the in-chat alert for a message arriving in the open chat.
            assertTrue("no in-chat alert", StandInServer.await(() -> shadowOf(vibrator).getMilliseconds() == 500, 10000));
            send(cal, "one");
            send(cal, "two");
            ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // The wait ends once Cal's notification shows two lines; the first line being "two"
            // shows the newest line comes first.
            assertTrue(StandInServer.await(() -> lines(notifications.getNotification(Database.getMessageStore(app).notificationIdFor(cal.jid()))) == 2, 10000));
            int calId = Database.getMessageStore(app).notificationIdFor(cal.jid());
            assertEquals("two", notifications.getNotification(calId).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
            // The big title is notification_message_title formatted with Cal's number and the
            // count 2.
            assertEquals(app.getString(R.string.notification_message_title, "61433333333", 2),
                    notifications.getNotification(calId).extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
            // Only Cal has a stored notification, because Bea's message arrived while her chat was
            // open.
            assertEquals("no notification for the open chat", 1, Database.getMessageStore(app).loadNotifications().size());

            // once Bea's chat is left, her message too: two chats give a summary; the badge counts the messages
            beaChat.pause().stop().destroy();
            send(bea, "again");
            // The summary is read at id 2017; its text takes 3 messages in 2 chats, Cal's two and
            // Bea's "again".
            assertTrue(StandInServer.await(() -> notifications.getNotification(2017) != null, 10000));
            assertEquals(app.getString(R.string.notification_group_summary, 3, 2),
                    notifications.getNotification(2017).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
            // The badge counts the same 3; Bea's first message, which arrived in her open chat, is
            // not included.
            assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt(BadgeHelper.BADGE_COUNT, -1));

            // opening Cal's chat clears his notification; back on the main screen the badge counts what is unread
            open(app, cal);
            // Opening Cal's chat removes his notification, leaving only Bea's stored entry.
            assertNull(notifications.getNotification(calId));
            assertEquals(1, Database.getMessageStore(app).loadNotifications().size());
            Robolectric.buildActivity(MainActivity.class).setup();
            // After the main screen is set up, the badge is 1, Bea's "again", since Cal's two were
            // read when his chat opened.
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(BadgeHelper.BADGE_COUNT, -1));

            // the status notification follows a drop and the reconnect
            server.post("/admin/drop?user=61411111111", "");
            assertTrue(StandInServer.await(() -> !status(service).equals(app.getString(R.string.status_available)), 10000));
            assertTrue(StandInServer.await(() -> status(service).equals(app.getString(R.string.status_available)), 30000));
        }
    }

    private static String status(XMPPService service) {
        // Reads the text of the service's last foreground notification; if the service has posted
        // none yet, this throws.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static ActivityController<ChatActivity> open(GammaApplication app, Peer peer) throws Exception {
        Intent chat = new Intent(app, ChatActivity.class).putExtra("roster_item", Database.getRosterStore(app).getRosterItem(peer.jid()));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        // A condition that is never true makes await spend its whole 500 ms stepping the looper;
        // the result is ignored.
        StandInServer.await(() -> false, 500);
        return controller;
    }

    private static void send(Peer peer, String text) throws Exception {
        // Each message is a chat stanza addressed to the phone's jid at localhost, sent over the
        // peer's own connection.
        Message message = new Message(JidCreate.from("61411111111@localhost"), Message.Type.chat);
        message.setBody(text);
        peer.connection.sendStanza(message);
        StandInServer.await(() -> false, 500);
    }

    private static int lines(Notification notification) {
        // A missing notification counts as zero lines, so the wait can poll before the first one
        // is posted.
        return notification == null ? 0 : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length;
    }
}
