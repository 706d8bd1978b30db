/*
 * Rebuilds the owning KeyManager's keyRecords from the key_management table, one SecureSession per
 * row, each with its private key decrypted by password. KeyManager.reloadKeys runs it on a new
 * thread, and decryptMessage calls run directly when a revision is missing.
 */
package com.sylerel.gamma.crypto;

import android.database.Cursor;
import android.util.Base64;

import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.model.SecureSession;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteQueryBuilder;

final class KeyLoader implements Runnable {
	
	final KeyManager owner;
	
	KeyLoader(KeyManager _keyManager) {
        owner = _keyManager;
    }
	
	@Override
	public final void run() {
		final Map<Integer, SecureSession> map = owner.keyRecords;
		final KeyManagementStore kManagementStore = owner.keyStore;
		// Rows collect here and reach keyRecords only through the putAll at the end, after the
		// cursor has been fully read.
		final Map<Integer, SecureSession> _cachedKeys = new HashMap<Integer, SecureSession>();
		// load data from internal data base
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("key_management");
        Cursor cursor = builder.query(kManagementStore.database, null, null, null, null, null, null);
        if (cursor != null) {
        	// On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
        	// nothing.
        	cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	SecureSession record = new SecureSession();
            	record.keyRevision = cursor.getInt(cursor.getColumnIndex("keyrev"));
                record.keySpec = cursor.getInt(cursor.getColumnIndex("keyspec"));
                record.salt = cursor.getString(cursor.getColumnIndex("salt"));
                record.nonce = cursor.getString(cursor.getColumnIndex("initialization_vector"));
                record.setEncodedPublicKey(cursor.getString(cursor
                        .getColumnIndex("public_key")));
                String    token = cursor.getString(cursor
                        .getColumnIndex("encrypted_private_key"));
                // The manager's password is preferred; the application passphrase is the fallback
                // when none is set.
                final char[] passPhrase = owner.passwordChars != null ? owner.passwordChars : kManagementStore.application.passphrase;               
                record.token = token;
                CipherSuite cipher = SecureSession.createCipher(record.keySpec);
                byte[] salt = Base64
                        .decode(record.salt, Base64.DEFAULT);
                byte[] nonce = Base64.decode(record.nonce, Base64.DEFAULT);
                
                PrivateKey decryptedPrivateKey = cipher.decryptPrivateKey(
                        token, passPhrase, salt, nonce);
                // A failed decryption stores the record with a null privateKey, which
                // decryptMessage skips. Rows that share a keyrev overwrite each other, and the
                // last one read wins.
                record.privateKey = decryptedPrivateKey;
                _cachedKeys.put(record.keyRevision, record);
                cursor.moveToNext();
            }
            cursor.close();
        }
        map.putAll(_cachedKeys);
    }


}
