package com.sylerel.gamma.data.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.model.SecureSession;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Reads and writes rows of the key_management table, mapping its columns to SecureSession fields.
 */
public final class KeyManagementStore {

    private Context context;
    public GammaApplication application;
    public SQLiteDatabase database;

    // Session Manager
    private KeyManager appStore;

    public KeyManagementStore(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        this.application = GammaApplication.getInstance(this.context);
        this.appStore = this.application.sessionManager;
    }

    /**
     * Returns the row with the highest keyrev. With an empty table or a query error it returns a
     * new SecureSession rather than null, so callers cannot tell a missing record from default
     * field values.
     */
    public final SecureSession loadKeyRecord() {
        SecureSession keyRecord = new SecureSession();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("key_management");
        Cursor c = null;
        String orderBy = "keyrev DESC";
        try {
            c = database.query("key_management", null, null, null, null, null, orderBy);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Columns map to differently named fields: keyspec to cipherType, keyrev to
                    // keySize, public_key to peerId, encrypted_private_key to localId, salt to
                    // sessionId, initialization_vector to nonce. saveKeyRecord and
                    // loadAllKeyRecords use the same mapping, so change all three together.
                    int cipherType = c.getInt(c.getColumnIndex("keyspec"));
                    int saltRev = c.getInt(c.getColumnIndex("keyrev"));
                    String peerId = c.getString(c.getColumnIndex("public_key"));
                    String local = c.getString(c.getColumnIndex("encrypted_private_key"));
                    String sessionId = c.getString(c.getColumnIndex("salt"));
                    String nonce = c.getString(c.getColumnIndex("initialization_vector"));
                    keyRecord.cipherType = cipherType;
                    keyRecord.keySize = saltRev;
                    keyRecord.setPeerId(peerId);
                    keyRecord.localId = local;
                    keyRecord.sessionId = sessionId;
                    keyRecord.nonce = nonce;
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyRecord;
    }

    /**
     * Always inserts a new row and keeps earlier ones. loadKeyRecord picks the largest keyrev, so
     * keySize must exceed every stored value for the new record to become current; with rows at
     * keyrev 1 and 2, the row at 2 is returned.
     */
    public final void saveKeyRecord(SecureSession keyRecord) {
        int key_spec = keyRecord.cipherType;
        int salt_rev = keyRecord.keySize;
        String public_key = keyRecord.peerId;
        String private_key = keyRecord.localId;
        String salt = keyRecord.sessionId;
        String initialization_vector = keyRecord.nonce;
        ContentValues values = new ContentValues();
        values.put("keyspec", key_spec);
        values.put("keyrev", salt_rev);
        values.put("public_key", public_key);
        values.put("encrypted_private_key", private_key);
        values.put("salt", salt);
        values.put("initialization_vector", initialization_vector);
        database.insert("key_management", null, values);
    }

    public final List<SecureSession> loadAllKeyRecords() {
        List<SecureSession> keyEntries = new ArrayList<>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("key_management");
        Cursor cursor = null;
        try {
            String SORT_ORDER = "keyrev ASC";
            // Oldest revision first, for example keyrev 1, 2, 3.
            cursor = qb.query(database, null, null, null, null, null, SORT_ORDER);
            if (cursor != null) {
                // On an empty result the cursor already counts as after the last row, so the loop
                // never runs and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SecureSession key = new SecureSession();
                    int cipherType = cursor.getInt(cursor.getColumnIndex("keyspec"));
                    int version = cursor.getInt(cursor.getColumnIndex("keyrev"));
                    String peerId = cursor.getString(cursor.getColumnIndex("public_key"));
                    String local = cursor.getString(cursor.getColumnIndex("encrypted_private_key"));
                    String sessionId = cursor.getString(cursor.getColumnIndex("salt"));
                    String vector = cursor.getString(cursor.getColumnIndex("initialization_vector"));
                    key.cipherType = cipherType;
                    key.keySize = version;
                    key.setPeerId(peerId);
                    key.localId = local;
                    key.sessionId = sessionId;
                    key.nonce = vector;
                    keyEntries.add(key);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return keyEntries;
    }
}
