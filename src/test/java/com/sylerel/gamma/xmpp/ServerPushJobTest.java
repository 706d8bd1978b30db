/*
 * Registers one user next to a peer and pushes server stanzas at the app through the admin
 * endpoint, checking each effect in turn: a licence, two remote wipes, a forged lock, a redirect
 * and a real lock. All steps share one connection and one peer, and their order matters, because
 * the redirect's reconnect must be online before the lock ends the app. Each effect is awaited by
 * polling preferences, the database or dialogs with StandInServer.await.
 */
package com.sylerel.gamma.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.xmpp.packets.LockUserPacket;
import com.sylerel.gamma_telstra.R;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J13: what the server pushes. A disabled account at login is DisabledAccountTest's.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServerPushJobTest extends StandInTest {
    private static final String USER = "61466666666";
    private void push(String stanza) throws Exception {
        // Fails unless the admin endpoint answers exactly {"sent":1}.
        assertEquals("{\"sent\":1}", server.post("/admin/push?user=" + USER, stanza));
    }

    @Test
    public void licenceWipeRedirectAndLock() throws Exception {
        XMPPService service = Host.bindService();
        Peer peer = new Peer(server, "61466666661");
        MainActivity main = Phone.register(server, USER);
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
        // The peer's roster entry must exist before the licence arrives, since its cmp feature is
        // what hides that entry.
        assertTrue(StandInServer.await(() -> Database.getRosterStore(app).getRosterItem(peer.jid()) != null, 10000));

        // licence: features and the server key; "cmp" hides contacts that aren't in the phone book
        push("<iq type='set'><query xmlns='http://sylerel.com/xmpp/licence'>"
                + "<feature value='U0VSVkVSS0VZ'>server-key</feature><feature>cmp</feature></query></iq>");
        // The server key is taken from the feature's value attribute as it stands.
        assertTrue(StandInServer.await(() -> "U0VSVkVSS0VZ".equals(app.preferences.serverPublicKey), 10000));
        // The key is also kept in the default shared preferences under server_publickey.
        assertEquals("U0VSVkVSS0VZ", PreferenceManager.getDefaultSharedPreferences(app).getString("server_publickey", null));
        assertTrue(app.preferences.enabledFeatures.contains("cmp"));
        assertTrue(StandInServer.await(() -> Database.getRosterStore(app).isHiddenFromMain(peer.jid()), 10000));

        // remote wipe: first the named message, then all of the peer's
        MessageStore chats = Database.getMessageStore(app);
        // Two messages with fixed stanza ids, so that a wipe can name one of them.
        for (String id : new String[]{"w1", "w2"}) {
            Message message = new Message(JidCreate.from(app.preferences.ownJid), Message.Type.chat);
            message.setStanzaId(id);
            message.setBody("to be wiped " + id);
            peer.connection.sendStanza(message);
        }
        assertTrue(StandInServer.await(() -> chats.hasChat(peer.jid(), "w1") && chats.hasChat(peer.jid(), "w2"), 10000));
        // The %s is filled with a target attribute or left empty, and the message comes from the
        // peer's jid with a resource.
        String wipe = "<message from='" + peer.jid() + "/soprano'><wipe xmlns='http://sylerel.com/xmpp/remote-wipe'%s/></message>";
        push(String.format(wipe, " target='w1'"));
        assertTrue(StandInServer.await(() -> !chats.hasChat(peer.jid(), "w1"), 10000));
        // A targeted wipe leaves the peer's other message in place.
        assertTrue(chats.hasChat(peer.jid(), "w2"));
        push(String.format(wipe, "")); // no target: all
        assertTrue(StandInServer.await(() -> !chats.hasChat(peer.jid(), "w2"), 10000));

        // a lock request from anyone but the server is refused
        LockUserPacket forged = new LockUserPacket("1");
        forged.setType(IQ.Type.set);
        forged.setTo(service.client.connection.getUser());
        IQ refused = peer.connection.createStanzaCollectorAndSend(forged).nextResult(10000);
        assertEquals(IQ.Type.error, refused.getType());
        assertFalse(app.preferences.userLocked);

        // redirect (an answer: requests go to IQ handlers): the next connection goes to that host
        Host.otherNames.add("xmpp2.example");
        push("<iq type='result'><query xmlns='http://sylerel.com/xmpp/redirect'><host-address>xmpp2.example</host-address></query></iq>");
        // The redirect's host is saved under acs in the default shared preferences.
        assertTrue(StandInServer.await(() -> "xmpp2.example".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("acs", null)), 10000));
        // Dropping the session makes the app reconnect, this time to the redirected host.
        server.post("/admin/drop?user=" + USER, "");
        // the login has registered its handlers by the time it sends the push token again
        assertTrue("no login at the new host", StandInServer.await(() -> server.logCount("login " + USER) == 2
                && server.logCount("push-token " + USER + " " + app.preferences.pushToken) == 2
                && service.client.connectionState == ConnectionState.ONLINE, 40000));
        // getHost confirms that the live connection went to the new host.
        assertEquals("xmpp2.example", service.client.connection.getHost());

        // lock user: the screen tells the user, then the app exits
        push("<iq type='set'><query xmlns='http://sylerel.com/xmpp/lock-unlock-user'><LockUser>1</LockUser></query></iq>");
        String message = app.getString(R.string.msg_account_locked);
        assertTrue(StandInServer.await(() -> app.preferences.userLocked && ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000));
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the dialog's positive button is what finishes the main screen and stops a
        // service.
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandInServer.await(() -> main.isFinishing(), 5000));
        assertTrue(StandInServer.await(() -> shadowOf(app).getNextStoppedService() != null, 5000));
        // After the lock, the key manager is no longer ready.
        assertFalse(app.keyManager.isReady());
        peer.close();
    }
}
