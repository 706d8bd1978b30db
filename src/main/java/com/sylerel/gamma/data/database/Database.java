/*
 * Opens one encrypted SQLCipher database through a process-wide helper and hands out lazily built
 * stores that all share its writable connection. The static getters each create the helper on
 * first use, open the database with the same passphrase, wrap it in a store and cache the result
 * in a public static field. The helper builds the full version 8 schema on a fresh install and
 * walks older schemas forward through a fall-through switch on upgrade. If the first open fails,
 * it converts the file on disk into an encrypted copy and opens again.
 */
package com.sylerel.gamma.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.SecureSession;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Database - singleton class that generates the database for the application and 
 * enables access to the table classes.
 */
public final class Database {

	/**
	 * Shared helper singleton; the getters also rebuild their store whenever this is null, so
	 * clearing it forces a fresh open on the next call.
	 */
	public static DatabaseHelper databaseHelper;
	public static RosterStore rosterStore;
	public static MessageStore messageStore;
	public static KeyManagementStore keyDao;
	
	/**
	 * Builds the roster store on first call, or whenever the field or the helper is null, by
	 * fetching the helper singleton, opening the writable database with the passphrase and
	 * wrapping it; later calls return the cached instance without touching the database.
	 */
	public static RosterStore getRosterStore(Context ctx) {
		if (rosterStore == null || databaseHelper == null) {
			databaseHelper = DatabaseHelper.getInstance(ctx);
			SQLiteDatabase db = databaseHelper.getWritableDatabase("soprano");
			rosterStore = new RosterStore(ctx, db);
		}
		return rosterStore;
	}
	/**
	 * Same lazy pattern as getRosterStore, for the MessageStore.
	 */
	public static MessageStore getMessageStore(Context ctx) {
		if (messageStore == null || databaseHelper == null) {
			databaseHelper = DatabaseHelper.getInstance(ctx);
			SQLiteDatabase db = databaseHelper.getWritableDatabase("soprano");
			messageStore = new MessageStore(ctx, db);
		}
		return messageStore;
	}
    /**
     * Mirrors the other getters for the key store; each getter reassigns databaseHelper, but
     * getInstance returns the same singleton, so all three stores end up on one helper.
     */
    public static KeyManagementStore getKeyDao(Context ctx) {
        if (keyDao == null || databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance(ctx);
            SQLiteDatabase db = databaseHelper.getWritableDatabase("soprano");
            keyDao = new KeyManagementStore(ctx, db);
        }
        return keyDao;
    }
	/**
	 * Extends the SQLCipher open helper so that schema creation, upgrade and the keyed open all go
	 * through one object held as a singleton.
	 */
	public static final class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "soprano.db";
		/**
		 * Raising this value makes the open helper call onUpgrade with the stored version, so each
		 * increase needs a matching case in the switch and matching statements in onCreate.
		 */
		private static final int DATABASE_VERSION = 8;
		private Context context;
		private static DatabaseHelper instance;

		/**
		 * Synchronized so that concurrent first calls create a single helper; it keeps the
		 * application context rather than the caller's, and later calls ignore their argument.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {
			if (instance == null)
				instance = new DatabaseHelper(context.getApplicationContext());

			return instance;
		}
		
		private DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
            // Loads SQLCipher's native libraries before any database is opened through this
            // helper, since keyed opens cannot work without them.
            SQLiteDatabase.loadLibs(this.context);
		}

		// This is called when the database is created for the first time. Create all the
		// required tables.
		@Override
		public void onCreate(SQLiteDatabase db) {
			// chat table
			db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "date INTEGER," + "from_me INTEGER,"
					+ "jid TEXT," + "username TEXT," + "display_name TEXT," + "avatar_uri TEXT,"
					+ "message TEXT," + "mime_type TEXT,"
					+ "file_uri TEXT," + "sym_key TEXT,"
					+ "message_keyrev INTEGER," + "message_keyspec INTEGER,"
					+ "read INTEGER," + "progress REAL,"
					+ "status INTEGER," + "expiry_mode INTEGER,"
					+ "expiry_interval INTEGER," + "expiry_unit INTEGER,"
					+ "expiry_timestamp INTEGER," + "signed INTEGER,"
					+ "thread TEXT," + "thread_tail INTEGER,"
					+ "thread_action INTEGER,"
					+ "require_ack INTEGER," + "repeat_alert_expire_time INTEGER," + "ack_time INTEGER," + "pid TEXT);");
			// Indexes chats by jid and date so that filters and sorts on those columns avoid full
			// table scans.
			db.execSQL("CREATE INDEX idx_chats_jid ON chats (jid)");
			db.execSQL("CREATE INDEX idx_chats_date ON chats (date)");

			// The receipts table feeds the viewchats view below, which groups receipts by
			// meeting_jid and pid and LEFT-joins them to chats on jid and pid. For one message
			// with receipt statuses 2, 4 and 4, the row shows receiptsCount 3, receiptsSent 1,
			// receiptsDelivered 0 and receiptsRead 2; a chat with no receipts gets nulls.
			createReceiptsTable(db);

			// roster table
			db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "jid TEXT UNIQUE ON CONFLICT REPLACE, "
					+ "alias TEXT, "
					+ "avatar_uri TEXT, "
					+ "avatar_hash TEXT, "
					+ "requires_encryption INTEGER, "
					+ "public_key TEXT, "
					+ "status_mode INTEGER, "
					+ "status_message TEXT, "
					+ "show_roster INTEGER, "
					+ "hide_from_main INTEGER, "
					+ "is_meeting INTEGER, "
					+ "i_am_owner INTEGER, "
					+ "is_a2p INTEGER, "
					+ "muted INTEGER, "
					+ "geolocation INTEGER, "
					+ "geolocation_allowed INTEGER, "
					+ "keyspec INTEGER, "
					+ "keyrev INTEGER, "
					+ "is_group INTEGER, "
					+ "favourite INTEGER, "
					+ "roster_group TEXT, "
					+ "found_name INTEGER, "
					+ "local_id TEXT, "
					+ "is_locked INTEGER);");
			// In the roster table just created, jid is UNIQUE ON CONFLICT REPLACE, so inserting an
			// existing jid deletes the old row and writes a new one with a new _id.
			db.execSQL("CREATE INDEX idx_roster_group ON roster (roster_group)");
			db.execSQL("CREATE INDEX idx_roster_alias ON roster (alias)");
			db.execSQL("CREATE INDEX idx_roster_status ON roster (status_mode)");

			createFormsTable(db);

			createParticipantsTable(db);

			// view
			db.execSQL("CREATE VIEW viewchats as select chats.*, receipts.receiptsCount, receipts.receiptsSent, receipts.receiptsDelivered, receipts.receiptsRead from chats LEFT OUTER JOIN (select meeting_jid, pid, count(jid) as receiptsCount, " +
					"sum(case when status = 2 then 1 else 0 end) as receiptsSent, " +
					"sum(case when status = 3 then 1 else 0 end) as receiptsDelivered, " +
					"sum(case when status = 4 then 1 else 0 end) as receiptsRead " +
					"from receipts group by meeting_jid,pid) receipts on chats.jid = receipts.meeting_jid and chats.pid = receipts.pid");

			// Groups
			db.execSQL("CREATE TABLE roster_group (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_name TEXT,jid TEXT);");
            // onCreate leaves key_management empty, while the upgrade from version 1 or 2 seeds it
            // with a row built from preferences.
            db.execSQL("CREATE TABLE key_management (_id INTEGER PRIMARY KEY AUTOINCREMENT,keyrev INTEGER,keyspec INTEGER,public_key TEXT,encrypted_private_key TEXT,initialization_vector TEXT,salt TEXT);");
            db.execSQL("CREATE TABLE message_details (_id INTEGER PRIMARY KEY AUTOINCREMENT,pid TEXT,status INTEGER,date INTEGER);");
            db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT,notification_id INTEGER,jid TEXT,message TEXT,date INTEGER);");
		}

		/**
		 * Shared by onCreate and the upgrade from version 1, so it always builds the current
		 * receipts layout including the three time columns; that is why case 7 adds them only when
		 * the old version is above 1.
		 */
		private static void createReceiptsTable(SQLiteDatabase db) {
			// delivery receipts for group conversations
			db.execSQL("CREATE TABLE receipts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "meeting_jid TEXT,"
					+ "jid TEXT,"
					+ "status INTEGER,"
					+ "pid TEXT,"
					+ "sent_time INTEGER,"
					+ "delivered_time INTEGER,"
					+ "read_time INTEGER);");

			db.execSQL("CREATE INDEX idx_receipts_meetingjid ON receipts (meeting_jid)");
			db.execSQL("CREATE INDEX idx_receipts_jid ON receipts (jid)");

		}
		/**
		 * Also shared with the version 1 upgrade and already includes the workflow columns, which
		 * case 3 therefore adds only for old versions above 1.
		 */
		private static void createFormsTable(SQLiteDatabase db) {
			// forms
			db.execSQL("CREATE TABLE forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, form_id TEXT, form_name TEXT, workflow_avatar_uri TEXT, workflow_favourite INTEGER);");
			db.execSQL("CREATE INDEX idx_forms_jid ON forms (jid)");
		}
		private static void createParticipantsTable(SQLiteDatabase db) {
			// participants
			db.execSQL("CREATE TABLE participants (_id INTEGER PRIMARY KEY AUTOINCREMENT, meeting_jid TEXT, jid TEXT, participant_owner TEXT, muted INTEGER);");
			db.execSQL("CREATE INDEX idx_participants_meetingjid ON participants (meeting_jid)");
			db.execSQL("CREATE INDEX idx_participants_jid ON participants (jid)");
		}

		/**
		 * Tries the normal keyed open first; on any exception it treats the file as needing
		 * conversion, rewrites it in place and opens again. A failure in the second open is not
		 * caught and reaches the caller.
		 */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase(String key) {
            SQLiteDatabase db = null;
            try {
                db = super.getWritableDatabase(key);
            } catch (Exception e) {
                // Opening failed: re-export the existing database file into an encrypted copy
                try {
                    // Open file with FileInputStream
                    File file = context.getDatabasePath("soprano.db");
                    // Reads the first 16 bytes of the file; a missing file or one shorter than
                    // that throws an IOException, so conversion is skipped and only the retry
                    // below runs.
                    byte[] buffer = new byte[16];
                    DataInputStream dataIO = new DataInputStream(new FileInputStream(file));
                    dataIO.readFully(buffer);

                    if (file.exists()) {
                        File originalFile = file;
                        // The encrypted copy is written to a temp file in the cache directory and
                        // later moved over the original.
                        File newFile = File.createTempFile(
                                "sqlcipherutils", "tmp",
                                context.getCacheDir());
                        // Opens the original file with the key given here, attaches the temp file
                        // under the passphrase and lets sqlcipher_export copy every table, index
                        // and view into it.
                        SQLiteDatabase db2 = SQLiteDatabase.openDatabase(
                                originalFile.getAbsolutePath(), "", null,
                                SQLiteDatabase.OPEN_READWRITE);
                        db2.rawExecSQL(String
                                .format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                                        newFile.getAbsolutePath(), "soprano"));
                        db2.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                        db2.rawExecSQL("DETACH DATABASE encrypted;");
                        // sqlcipher_export does not carry the user_version header, so the version
                        // is read from the source and written onto the copy; otherwise the retry
                        // would see version 0 and run onCreate against tables that already exist.
                        int version = db2.getVersion();
                        db2.close();

                        db2 = SQLiteDatabase.openDatabase(
                                newFile.getAbsolutePath(), "soprano", null,
                                SQLiteDatabase.OPEN_READWRITE);
                        db2.setVersion(version);
                        db2.close();

                        // Replacing the original by rename makes the retry below open the
                        // encrypted copy under the same database name.
                        originalFile.delete();
                        newFile.renameTo(originalFile);
                    }
                } catch (IOException se) {
                    Log.e("gamma.Database", "DB opened 2" + e.getMessage());
                }
                // Retries the keyed open whether or not conversion happened; both log lines
                // include the message of the first exception.
                db = super.getWritableDatabase(key);
                Log.e("gamma.Database", "DB opened 1" + e.getMessage());
            }

            return db;
        }

		// This method is called when the database is upgraded
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Each case falls through so that every later upgrade step is applied too.
			switch (oldVersion) {

				// The stored version picks the entry point. An install at version 5 starts at case
				// 5 and runs cases 5, 6 and 7: it adds the thread, ack and is_locked columns, the
				// receipts time columns (since 5 is above 1) and the notification and
				// message_details tables, ending at the version 8 layout.
				case 1:
					db.execSQL("ALTER TABLE chats ADD username TEXT");
					db.execSQL("ALTER TABLE chats ADD display_name TEXT");
					db.execSQL("ALTER TABLE chats ADD avatar_uri TEXT");
					db.execSQL("ALTER TABLE roster ADD show_roster INTEGER");
					db.execSQL("ALTER TABLE roster ADD hide_from_main INTEGER");
					db.execSQL("ALTER TABLE roster ADD is_meeting INTEGER");
					db.execSQL("ALTER TABLE roster ADD i_am_owner INTEGER");
					db.execSQL("ALTER TABLE roster ADD is_a2p INTEGER");
					db.execSQL("ALTER TABLE roster ADD muted INTEGER");
					// default all existing roster entries to be shown
					db.execSQL("UPDATE roster SET show_roster = 1");
					// Version 1 lacked these tables, so they are built here at their current
					// layout.
					createReceiptsTable(db);
					createFormsTable(db);
					createParticipantsTable(db);
					// view
					db.execSQL("CREATE VIEW viewchats as select chats.*, receipts.receiptsCount, receipts.receiptsSent, receipts.receiptsDelivered, receipts.receiptsRead from chats LEFT OUTER JOIN (select meeting_jid, pid, count(jid) as receiptsCount, " +
							"sum(case when status = 2 then 1 else 0 end) as receiptsSent, " +
							"sum(case when status = 3 then 1 else 0 end) as receiptsDelivered, " +
							"sum(case when status = 4 then 1 else 0 end) as receiptsRead " +
							"from receipts group by meeting_jid,pid) receipts on chats.jid = receipts.meeting_jid and chats.pid = receipts.pid");
				case 2:
					db.execSQL("ALTER TABLE roster ADD geolocation INTEGER");
					db.execSQL("ALTER TABLE roster ADD geolocation_allowed INTEGER");
					db.execSQL("ALTER TABLE roster ADD keyspec INTEGER");
					db.execSQL("ALTER TABLE roster ADD is_group INTEGER");
                    db.execSQL("ALTER TABLE chats ADD signed INTEGER");
					db.execSQL("ALTER TABLE roster ADD keyrev INTEGER");
					db.execSQL("ALTER TABLE roster ADD favourite INTEGER");
					db.execSQL("ALTER TABLE chats ADD message_keyrev INTEGER");
					db.execSQL("ALTER TABLE chats ADD message_keyspec INTEGER");

					// Groups
					db.execSQL("CREATE TABLE roster_group (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_name TEXT,jid TEXT);");
                    // Key Management
                    db.execSQL("CREATE TABLE key_management (_id INTEGER PRIMARY KEY AUTOINCREMENT,keyrev INTEGER,keyspec INTEGER,public_key TEXT,encrypted_private_key TEXT,initialization_vector TEXT,salt TEXT);");
                    {
                        // Move the key data kept in the preferences into the new table
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Preference entries that are missing come back as empty strings and are
                        // stored that way.
                        final String publicKey = preferences.getString("publicKey", "");
                        final String salt = preferences.getString("salt", "");
                        final String iv = preferences.getString("iv", "");
                        final String localID = preferences.getString("privateKey", "");

                        // Wraps the keys read from preferences in a session at key spec 1 and
                        // revision 1, then copies its fields into one key_management row;
                        // public_key takes whatever setEncodedPublicKey leaves in
                        // encodedPublicKey.
                        SecureSession session = new SecureSession();
                        session.keySpec = 1;
                        session.keyRevision = 1;
                        session.setEncodedPublicKey(publicKey);
                        session.encryptedPrivateKey = localID;
                        session.salt = salt;
                        session.nonce = iv;
                        ContentValues values = new ContentValues();
                        values.put("keyspec", session.keySpec);
                        values.put("keyrev", session.keyRevision);
                        values.put("public_key", session.encodedPublicKey);
                        values.put("encrypted_private_key", session.encryptedPrivateKey);
                        values.put("salt", session.salt);
                        values.put("initialization_vector", session.nonce);
                        db.insert("key_management", null, values);
                    }

				case 3:
					// from version 1, createFormsTable above already made these columns
					if (oldVersion > 1) {
						db.execSQL("ALTER TABLE forms ADD workflow_avatar_uri TEXT");
						db.execSQL("ALTER TABLE forms ADD workflow_favourite INTEGER");
					}
				case 4:
					db.execSQL("ALTER TABLE roster ADD local_id TEXT");
					db.execSQL("ALTER TABLE roster ADD found_name INTEGER");
				case 5:
					db.execSQL("ALTER TABLE chats ADD thread_action INTEGER");
					db.execSQL("ALTER TABLE chats ADD thread TEXT");
					db.execSQL("ALTER TABLE chats ADD thread_tail INTEGER");
				case 6:
					db.execSQL("ALTER TABLE chats ADD require_ack INTEGER");
					db.execSQL("ALTER TABLE chats ADD ack_time INTEGER");
					db.execSQL("ALTER TABLE chats ADD repeat_alert_expire_time INTEGER");
				case 7:
					db.execSQL("ALTER TABLE roster ADD is_locked INTEGER");
					// from version 1, createReceiptsTable above already made these columns
					if (oldVersion > 1) {
						db.execSQL("ALTER TABLE receipts ADD sent_time INTEGER");
						db.execSQL("ALTER TABLE receipts ADD delivered_time INTEGER");
						db.execSQL("ALTER TABLE receipts ADD read_time INTEGER");
					}
					// These two tables are new at version 8 and are created on every upgrade path,
					// because all earlier cases fall through to here, matching the end of
					// onCreate.
					db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT,notification_id INTEGER,jid TEXT,message TEXT,date INTEGER);");
					db.execSQL("CREATE TABLE message_details (_id INTEGER PRIMARY KEY AUTOINCREMENT,pid TEXT,status INTEGER,date INTEGER);");
				default:
					break;
			}

			// Runs after the switch on every upgrade, whatever the starting version, but not on a
			// fresh install through onCreate.
			Settings2.setUnsecuredData(this.context, true);
		} // end onUpgrade
	}
}
