/*
 * Reads and writes rows of the key_management table in the given SQLCipher database, mapping each
 * column to a SecureSession field. Rows accumulate: saveKeyRecord only inserts, loadKeyRecord
 * returns the row with the highest keyrev, and loadAllKeyRecords returns every row in ascending
 * keyrev. Read errors are printed, not thrown, so callers get an empty or partly filled result
 * instead of an exception.
 */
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

public final class KeyManagementStore {

    private Context context;
    public GammaApplication application;
    public SQLiteDatabase database;

    // Key Manager
    private KeyManager keyManager;

    public KeyManagementStore(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        // GammaApplication must already be able to supply its keyManager here, because it is read
        // once and kept for the store's lifetime.
        this.application = GammaApplication.getInstance(this.context);
        this.keyManager = this.application.keyManager;
    }

    /**
     * Always returns a new SecureSession, never null. When the table is empty or the query fails,
     * its fields keep their defaults, so callers must judge emptiness from those fields.
     */
    public final SecureSession loadKeyRecord() {
        SecureSession keyRecord = new SecureSession();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("key_management");
        Cursor c = null;
        String orderBy = "keyrev DESC";
        try {
            // Descending keyrev puts the newest revision in the first row, the only row read. For
            // two rows with the same keyrev, the order between them is not fixed.
            c = database.query("key_management", null, null, null, null, null, orderBy);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // initialization_vector maps to nonce. saveKeyRecord and loadAllKeyRecords use
                    // the same mapping, so change all three together.
                    keyRecord.keySpec = c.getInt(c.getColumnIndex("keyspec"));
                    keyRecord.keyRevision = c.getInt(c.getColumnIndex("keyrev"));
                    keyRecord.setEncodedPublicKey(c.getString(c.getColumnIndex("public_key")));
                    keyRecord.encryptedPrivateKey = c.getString(c.getColumnIndex("encrypted_private_key"));
                    keyRecord.salt = c.getString(c.getColumnIndex("salt"));
                    keyRecord.nonce = c.getString(c.getColumnIndex("initialization_vector"));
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
     * keyRevision must exceed every stored value for the new record to become current; with rows at
     * keyrev 1 and 2, the row at 2 is returned.
     */
    public final void saveKeyRecord(SecureSession keyRecord) {
        ContentValues values = new ContentValues();
        values.put("keyspec", keyRecord.keySpec);
        values.put("keyrev", keyRecord.keyRevision);
        values.put("public_key", keyRecord.encodedPublicKey);
        values.put("encrypted_private_key", keyRecord.encryptedPrivateKey);
        values.put("salt", keyRecord.salt);
        values.put("initialization_vector", keyRecord.nonce);
        database.insert("key_management", null, values);
    }

    /**
     * Returns an empty list when there are no rows or the query fails. If an exception happens
     * partway through, the list holds the rows read before it.
     */
    public final List<SecureSession> loadAllKeyRecords() {
        List<SecureSession> keyEntries = new ArrayList<>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("key_management");
        Cursor cursor = null;
        try {
            String SORT_ORDER = "keyrev ASC";
            cursor = qb.query(database, null, null, null, null, null, SORT_ORDER);
            if (cursor != null) {
                // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SecureSession key = new SecureSession();
                    key.keySpec = cursor.getInt(cursor.getColumnIndex("keyspec"));
                    key.keyRevision = cursor.getInt(cursor.getColumnIndex("keyrev"));
                    key.setEncodedPublicKey(cursor.getString(cursor.getColumnIndex("public_key")));
                    key.encryptedPrivateKey = cursor.getString(cursor.getColumnIndex("encrypted_private_key"));
                    key.salt = cursor.getString(cursor.getColumnIndex("salt"));
                    key.nonce = cursor.getString(cursor.getColumnIndex("initialization_vector"));
                    keyEntries.add(key);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the normal path and the exception path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return keyEntries;
    }
}
