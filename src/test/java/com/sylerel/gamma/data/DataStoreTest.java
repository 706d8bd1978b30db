/*
 * Tests the message database. It checks the schema the application opens at start, the upgrade of
 * a version 1 file, reading a workflow thread whole, and storing incoming messages together with
 * their broadcasts and notifications. The schema check reads names from sqlite_master, so tables
 * and views count alike and only their presence is checked. Tests reach the store through
 * Database's static messageStore and getMessageStore for the Robolectric application. With the
 * looper paused, broadcasts reach receivers only when a test idles it.
 */
package com.sylerel.gamma.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.MessageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * LocalBroadcastManager delivers through the main looper, so in PAUSED mode receivers run only at
 * the explicit idle call.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DataStoreTest {
    private final GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();

    // Job: the app starts with its database open and every table and view the readers use.
    @Test
    public void applicationOpensDatabaseWithSchema() {
        assertSchema(Database.messageStore.database);
    }

    /**
     * sqlite_master lists tables, views, indexes and triggers, so "viewchats" passes whatever kind
     * of object it is; columns are not checked.
     */
    private static void assertSchema(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        for (String name : new String[] {"chats", "receipts", "roster", "forms", "participants", "roster_group",
                "key_management", "message_details", "notification", "viewchats"})
            assertTrue(name + " missing from " + names, names.contains(name));
    }

    // Job: an install kept from the first database version is upgraded to the same tables.
    @Test
    public void databaseFromVersion1IsUpgraded() {
        // The version 1 file is written with the framework's own SQLite and then reopened
        // read-write through SQLCipher, the type onUpgrade takes.
        File file = app.getDatabasePath("v1.db");
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only chats and roster exist at version 1, each with few columns, so upgrading from 1 to
        // 8 must add every other name that assertSchema asks for.
        v1.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, pid TEXT)");
        v1.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT)");
        v1.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE);
        // onUpgrade is called directly with versions 1 and 8 on the already opened database,
        // rather than through the helper's own open.
        Database.DatabaseHelper.getInstance(app).onUpgrade(db, 1, 8);
        assertSchema(db);
    }

    // Job: a workflow message's thread is read whole for its detail rows.
    @Test
    public void threadIsReadWhole() {
        MessageStore store = Database.getMessageStore(app);
        // Fifty rows share one thread, so any page or row limit below 50 in loadThreadAsync would
        // fail the size check.
        for (int i = 0; i < 50; i++) {
            ContentValues row = new ContentValues();
            row.put("jid", "bot@x");
            row.put("thread", "t1");
            row.put("pid", "r" + i);
            row.put("mime_type", "text/plain");
            store.database.insert("chats", null, row);
        }
        assertEquals(50, store.loadThreadAsync("bot@x", "t1").size());
    }

    /**
     * Fills only the fields this test sets; direction, status and expiry are fixed values shared
     * by both messages, and sentTime is the current time.
     */
    private static MessageItem incoming(String sender, String id, String body) {
        MessageItem m = new MessageItem();
        m.sender = sender;
        m.packetId = id;
        m.body = body;
        m.contentType = "text/plain";
        m.direction = 0;
        m.sendStatus = 3;
        m.expiryTimestamp = 0;
        m.sentTime = System.currentTimeMillis();
        return m;
    }

    // Job: an incoming chat message is stored, read back by the chat list and broadcast to the open screens.
    @Test
    public void incomingMessageIsReadBackBroadcastAndNotified() {
        MessageStore store = Database.getMessageStore(app);
        for (String jid : new String[] {"bob@x", "carol@x"}) {
            ContentValues row = new ContentValues();
            row.put("jid", jid);
            row.put("show_roster", 1);
            store.database.insert("roster", null, row);
        }
        // Carol is muted before any message arrives, so her message meets the mute on its first
        // save.
        store.rosterStore.setMuted("carol@x", true);
        List<MessageItem> received = new ArrayList<>();
        // The receiver appends each broadcast's parcelable item, so received keeps delivery order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("message_item"));
            }
        }, new IntentFilter("broadcast_incoming_message"));

        store.saveIncoming(incoming("bob@x", "p1", "hello"));
        store.saveIncoming(incoming("carol@x", "p2", "hush"));
        // The queued broadcasts are delivered here; before this call, received would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        List<MessageItem> chat = store.loadMessages("bob@x");
        assertEquals(1, chat.size());
        assertEquals("hello", chat.get(0).body);
        assertEquals("p1", chat.get(0).packetId);
        // Both messages are broadcast, muted or not, and in save order, so the first is Bob's
        // "hello".
        assertEquals(2, received.size());
        assertEquals("hello", received.get(0).body);
        // the muted sender's message is stored and broadcast, but only bob's is notified
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, store.loadMessages("carol@x").size());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
