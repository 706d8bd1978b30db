/*
 * Follows one registered account through going online, a dropped link, idle pings and a failed
 * password request, in a single test whose steps depend on each other. Connection states arrive as
 * local broadcasts and are collected in a list. Progress is read from the server's log and its
 * logCount, and each drop is forced through the admin endpoint and awaited with
 * StandInServer.await.
 */
package com.sylerel.gamma.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectionTest extends StandInTest {
    // J4: connect, pre-auth password, login, roster, own vCard, key upload, state shown; reconnect
    @Test
    public void registeredAccountGoesOnlineAndReconnects() throws Exception {
        XMPPService service = Host.bindService();
        List<Object> states = new ArrayList<>();
        // Every connection state the service broadcasts is recorded in order, so later steps can
        // check the order of states.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getSerializableExtra("connection_state"));
            }
        }, new IntentFilter("broadcast_update_connection_state"));
        // The peer is created before registration, so a roster entry for its jid can be awaited.
        Peer peer = new Peer(server, "61499999999");
        Phone.register(server, "61411111111");
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
        // Exactly one key upload at revision 2 must be logged, which matches the keyRevision
        // checked below.
        assertTrue(StandInServer.await(() -> app.preferences.vCardLoaded && server.logCount("key 61411111111 2") == 1
                && Database.getRosterStore(app).getRosterItem(peer.jid()) != null, 20000));
        assertTrue(states.contains(ConnectionState.ONLINE));
        assertEquals(app.getString(R.string.status_available), shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        peer.close();
        String log = server.log();
        assertTrue(log, log.contains("auth 61411111111"));
        assertTrue(log, log.contains("login 61411111111"));
        assertEquals(2, app.preferences.keyRevision);

        // Dropping the user's session forces a reconnect, which produces the second login.
        server.post("/admin/drop?user=61411111111", "");
        assertTrue("no reconnect", StandInServer.await(() -> server.logCount("login 61411111111") == 2
                && service.client.connectionState == ConnectionState.ONLINE, 40000));
        // an idle link is checked with a server ping every 30 s
        List<Stanza> pings = new CopyOnWriteArrayList<>();
        // Only Ping stanzas are recorded, and the copy-on-write list lets the listener add to it
        // while the await condition reads it.
        service.client.connection.addStanzaSendingListener(pings::add, new StanzaTypeFilter(Ping.class));
        assertTrue("no ping", StandInServer.await(() -> !pings.isEmpty(), 40000));

        // a password request that gets no password back (the server refuses an account it does not
        // know with an error, which is no password answer) is given up after 30 s, and the next
        // attempt logs in
        String username = app.preferences.username;
        // An unknown username makes the next password request fail, and the real name is kept so
        // it can be put back.
        app.preferences.username = "61400000000";
        // Cleared so the index checks below see only the states from this attempt.
        states.clear();
        server.post("/admin/drop?user=61411111111", "");
        // A RECONNECT_DELAYED after the first CONNECTING shows the attempt was given up and tried
        // again later.
        assertTrue("no failed attempt", StandInServer.await(() -> states.indexOf(ConnectionState.CONNECTING) >= 0
                && states.lastIndexOf(ConnectionState.RECONNECT_DELAYED) > states.indexOf(ConnectionState.CONNECTING), 60000));
        app.preferences.username = username;
        // The third login, counted over the whole test, shows the retry used the restored
        // username.
        assertTrue("no retry", StandInServer.await(() -> server.logCount("login 61411111111") == 3
                && service.client.connectionState == ConnectionState.ONLINE, 30000));
    }
}
