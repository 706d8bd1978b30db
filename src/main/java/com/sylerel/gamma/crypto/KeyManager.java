/*
 * Keeps the user's unlocked private key plus a map of every stored key revision, and uses
 * CipherSuite versions to encrypt, decrypt and verify messages. unlock decrypts the active private
 * key from a password and then reloads keyRecords in the background through KeyLoader.
 * encryptMessage signs with the current revision's suite and encrypts with the requested one.
 * decryptMessage tries the message's revision first and then the other stored keys. The keySpec of
 * each stored record selects the suite that opens it.
 */
package com.sylerel.gamma.crypto;

import android.content.Context;
import android.util.Base64;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.EncryptedBlob;
import com.sylerel.gamma.data.model.NamedValue;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.model.SecureSession;
import com.sylerel.gamma_telstra.R;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class KeyManager {

    public static interface PinListener {

        public abstract void pinChanged(boolean isPinEnt);
    }

    // keyrev -> key record with its decrypted private key
    public Map<Integer, SecureSession> keyRecords = new ConcurrentHashMap<Integer, SecureSession>();
    private Context context = null;
    private GammaApplication application;
    private RosterStore rosterStore;
    private MessageStore meetingStore;
    Settings2 settings;

    private static int cachedRevision = -1;
    private static int cachedSpec = -1;
    private static int cachedIndex = -1;
    /**
     * Assigned only by unlock, which clears it first; null means locked, and isReady and
     * ensureUnlocked test it.
     */
    public PrivateKey privateKey;
    public PublicKey publicKey;
    public char[] passwordChars = null;
    public PinListener pinListener = null;
    public KeyManagementStore keyStore;

    /**
     * reloadKeys comes last because the loader thread reads keyStore and passwordChars; privateKey
     * stays null until unlock is called.
     */
    public KeyManager(Context _context, char[] password) {
        context = _context;
        passwordChars = password;
        application = GammaApplication.getInstance(context);
        settings = GammaApplication.getPreferences(context);
        keyStore = Database.getKeyDao(context);
        rosterStore = Database.getRosterStore(context);
        meetingStore = Database.getMessageStore(context);
        reloadKeys();
    }

    /**
     * 2 gives HybridCrypto, while 1 and every other value give DefaultCipherSuite, so the result
     * is never null.
     */
    public static CipherSuite createCipherSuite(int version) {
        CipherSuite result;
        switch (version) {
		case 2:
			result = new HybridCrypto();
			break;
		case 1:
		default:
			result = new DefaultCipherSuite();
			break;
		}
        return result;
    }

    /**
     * A fresh 32-byte salt and an IV one cipher block long (16 bytes for AES) are made on each
     * call and stored Base64-encoded next to the Base64 ciphertext. CipherSuite.decryptPrivateKey
     * needs that salt, that IV and the password to reverse it. Any failure returns null, not a
     * partly filled session.
     */
    public static SecureSession encryptPrivateKey(PrivateKey privateKey, char[] passwordChars, int version) {
        SecureSession session = new SecureSession();
        try {
            CipherSuite cipherSuite = createCipherSuite(version);
            Cipher encrypt = Cipher.getInstance(
            		cipherSuite.getSymmetricCipherTransform(),
            		cipherSuite.getSymmetricProvider());
            //
            // we make new salt and nonce for each encryption
            //
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[32];
            random.nextBytes(salt);
            byte[] nonce = new byte[encrypt.getBlockSize()];
            random.nextBytes(nonce);
            //
            // record these
            //
            session.salt = Base64.encodeToString(salt, Base64.DEFAULT);
            session.nonce = Base64.encodeToString(nonce, Base64.DEFAULT);
            //
            // now encrypt the private key using our new keys
            //
            SecretKey secretKey = cipherSuite.deriveAesKey(salt, passwordChars);
            IvParameterSpec ivParams = new IvParameterSpec(nonce);
            encrypt.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            //
            // record these too!
            //
            session.encryptedPrivateKey = Base64.encodeToString(encrypt.doFinal(privateKey.getEncoded()), Base64.DEFAULT);
        } catch (Exception ioException) {
            ioException.printStackTrace();
            return null;
        }
        return session;
    }

    public static boolean isVersionAtLeast(Context context2, int version) {
        return GammaApplication.getPreferences(context2).keyRevision >= version;
    }

    /**
     * The signing suite follows the preference revision, while the encrypting suite follows
     * newVersion. Example: revision 2 with newVersion 1 signs with HybridCrypto and encrypts with
     * DefaultCipherSuite; revision 1 with newVersion 2 returns null at once. A failed signature
     * leaves signature null but does not stop encryption, and encryptForRecipients can still
     * return null, for example for an empty keys map.
     */
    public final KeyBundle encryptMessage(byte[] data,Map<String, NamedValue> keys, int newVersion) {
        KeyBundle hybridResult = new KeyBundle();
        //
        // only encrypt if the current version is at or past the requested one
        //
        if (!isVersionAtLeast(context, newVersion)) {
            return null;
        }
        //
        // we need to sign the data using the current version
        //
        CipherSuite currentVersionCipher = createCipherSuite(GammaApplication.getPreferences(context).keyRevision);
        CipherSuite newVersionCipher = createCipherSuite(newVersion);
        hybridResult.signature = currentVersionCipher.signWithPrivateKey(data, privateKey);
        if (publicKey == null) {
            //
            // we got to get it from the key store
            //
            publicKey = currentVersionCipher.decodePublicKey(getActiveKeyId());
        }
        //
        // encrypt the data using the new cipher suite
        //
        return newVersionCipher.encryptForRecipients(publicKey, hybridResult, data, keys);
    }

    /**
     * The suite comes from the stored record's keySpec, but the key is the in-memory privateKey,
     * so unlock must have succeeded first.
     */
    public final String decryptString(String encryptedData) {
        SecureSession activeKey = keyStore.loadKeyRecord();
        CipherSuite cipherSuite = createCipherSuite(activeKey.keySpec);
        return cipherSuite.decryptStringWithPrivateKey(encryptedData, privateKey);
    }

    /**
     * An encrypted meeting takes its participants' keys from the message store. Any other item
     * gives one entry with its public key and keyRevision, or an empty map if it has no public
     * key, which makes encryptMessage return null.
     */
    public final Map<String, NamedValue> getRecipientKeys(RosterItem _rosterItem) {
        //
        // meetings vs normal
        //
        Map<String, NamedValue> keys;
        if (_rosterItem.isMeeting && _rosterItem.requiresEncryption) {
            // load via meetingStore
            keys = meetingStore.loadParticipants(_rosterItem.jid);
        } else {
            keys = new HashMap<String, NamedValue>();
            if (_rosterItem.publicKey != null) {
                keys.put("", new NamedValue(_rosterItem.publicKey,
                        _rosterItem.keyRevision));
            }
        }
        return keys;
    }

    /**
     * keyRecords stays empty until the loader thread finishes; decryptMessage covers the gap by
     * loading synchronously on a miss.
     */
    public final void reloadKeys() {
    	keyRecords.clear();
    	new Thread(new KeyLoader(this)).start();
    }


    /**
     * Clearing privateKey first means a missing record or a failed decryption leaves the manager
     * locked. Storing the password before reloadKeys makes KeyLoader decrypt every revision with
     * it.
     */
    public final void unlock(char[] password) {
        privateKey = null;
        passwordChars = password;
        SecureSession activeKey = keyStore.loadKeyRecord();
        if (activeKey.salt == null || activeKey.nonce == null) {
            // no key stored yet
            return;
        }
        byte[] salt = Base64.decode(activeKey.salt, Base64.DEFAULT);
        byte[] nonce = Base64.decode(activeKey.nonce, Base64.DEFAULT);
        CipherSuite cipherSuite = createCipherSuite(activeKey.keySpec);
        privateKey = cipherSuite.decryptPrivateKey(activeKey.encryptedPrivateKey, password, salt, nonce);
        reloadKeys();
    }

    /**
     * When no PIN is enabled, it passes a built-in passphrase to GammaApplication.updatePassphrase
     * and rechecks privateKey, so it returns true only if that call left this manager unlocked.
     */
    public final boolean ensureUnlocked() {
        if (privateKey != null) {
            return true;
        }
        if (context == null) {
            return false;
        }
        final Settings2 settings = GammaApplication.getPreferences(context);
        
        // retry the unlock with the built-in passphrase
        if (settings != null && !settings.pinEnabled) {
            GammaApplication.updatePassphrase(context, "PASSCODE_PLACEHOLDER".toCharArray());
            if (privateKey != null) {
                return true;
            }
        }
        return false;
    }

    // true once the private key is unlocked
    public final boolean isReady() {
        return privateKey != null;
    }

    /**
     * Returns the active record's Base64 public key text, which encryptMessage decodes and
     * verifySignature uses for a2p senders.
     */
    public final String getActiveKeyId() {
        return keyStore.loadKeyRecord().encodedPublicKey;
    }

    public final Map<String, NamedValue> getRecipientKeysByJid(String jid) {
        RosterItem rosterItem = rosterStore.getRosterItem(jid);
        return getRecipientKeys(rosterItem);

    }

    /**
     * Returns data unchanged when wrappedKey is null. Otherwise the Base64 wrapped key is tried
     * first with the record for keyRevision, loaded synchronously on this thread if absent. It is
     * then tried with every other record that has a private key, and for version 2 each of those
     * keys is also tried with the version 1 suite. Example: revisions 1, 2 and 3 are stored and
     * the message names 3; if 3 fails, 1 and 2 follow in map iteration order. Returns null when
     * nothing works, while an exception yields the bytes of the decrypt_error_msg string.
     */
    public final byte[] decryptMessage(String wrappedKey, byte[] data,
            int keyRevision, int version) {
        if (wrappedKey == null) {
            // not encrypted, return the data as it is
            return data;
        }
        SecureSession keyRecord;
        try {
            // try to decrypt using the message specified revision
            CipherSuite cipherSuite = createCipherSuite(version);
            keyRecord = keyRecords.get(keyRevision);
            if(keyRecord==null){
            	new KeyLoader(this).run();
            	keyRecord = keyRecords.get(keyRevision);
            }
            byte[] peerBytes = Base64.decode(wrappedKey.getBytes("US-ASCII"),
                    Base64.DEFAULT);
            byte[] clearData = keyRecord == null ? null : cipherSuite.decryptSymmetricPayload(peerBytes,
                    data, keyRecord.privateKey);
            if (clearData != null) {
                return clearData;
            }
            // try to decrypt using any revision
            
            for(int i:keyRecords.keySet()){
	           SecureSession keyR = keyRecords.get(i);
	           
               if (keyR != null && i != keyRevision) {
                    PrivateKey privateKey = keyR.privateKey;
                    if (privateKey == null) {
                    	continue;
                    }
                    clearData = cipherSuite.decryptSymmetricPayload(peerBytes, data, privateKey);
                    if (clearData != null) {
                        return clearData;
                    }
                    // might be using some other version
                    if (version == 2) {
                        clearData = createCipherSuite(1)
                                .decryptSymmetricPayload(peerBytes, data,
                                        privateKey);
                        if (clearData != null) {
                            return clearData;
                        }
                    }
                }
            }
            return clearData;
        } catch (Exception exception) {
        	exception.printStackTrace();
        	String errorText = context.getString(R.string.decrypt_error_msg);
            return errorText.getBytes();
        }
    }

    /**
     * signature is the Base64 of the message hash RSA-encrypted by the sender, and its decrypted
     * form must equal the hash of the decrypted message. Decryption uses the lower of the sender's
     * keySpec and our own keyRevision; for example, 2 and 1 give 1. A null roster item for jid, or
     * any error, gives false.
     */
    public final boolean verifySignature(byte[] data,String signature, String jid,String encryptedData,String meetingName, int keyRevision) {
        try {
        	// load rosteritem by jid from rosterstores

        	RosterItem user = rosterStore.getRosterItem(jid);
        	int negotiatedVersion = user.keySpec<settings.keyRevision ? user.keySpec : settings.keyRevision;

            String fullMeetingName = meetingName + settings.meetingSuffix;
            RosterItem meeting = Database.getRosterStore(context).getRosterItem(fullMeetingName);
            
            //
            // with a2p group should be verified using own public key
            //
            if (user.isA2p || (meeting != null && meeting.isA2p)) {
                user.publicKey = getActiveKeyId();
                user.keySpec  = settings.keyRevision;
            } else if (user.isMeeting) {
                user = rosterStore.getRosterItem(fullMeetingName);
            }
            //
            // here we decrypt the signature using their public key
            //
            CipherSuite recipientCipherSuite = createCipherSuite(user.keySpec);
            byte[] decryptedSignatureBytes = recipientCipherSuite
                    .decryptWithPublicKey(user.publicKey,
                            Base64.decode(signature, Base64.DEFAULT));
            if (decryptedSignatureBytes != null) {
                //
                // here we decrypt the data and derive its hash
                //
            	byte[]  decryptedData= decryptMessage(encryptedData, data, keyRevision, negotiatedVersion);
                // If decryptMessage returned the error text or null, the hash either differs or is
                // null, and the result is false.
                byte[] hashBytes = recipientCipherSuite
                        .hashSha256(decryptedData);
                if (hashBytes != null
                        && Base64.encodeToString(decryptedSignatureBytes,
                                Base64.DEFAULT).equals(
                                Base64.encodeToString(hashBytes, Base64.DEFAULT))) {
                    return true;
                }
            }
        } catch (Exception exception) {
		exception.printStackTrace();
        }
        return false;
    }

    /**
     * Holds one outgoing message: the AES payload, the key wrapped for our own public key, the
     * signature and the per-recipient wrapped keys. As an inner class it needs a KeyManager
     * instance to be created.
     */
    public final class KeyBundle {
        public byte[]                           encryptedPayload;
        public byte[]                           wrappedKey;
        public byte[]                           signature;
        public Map<String, EncryptedBlob> entries = new HashMap<String, EncryptedBlob>();

        public final int entryCount() {
            return entries.size();
        }

        /**
         * The version is kept as decimal text in mimeType; a repeated key replaces the earlier
         * entry.
         */
        public final void addEntry(String key, byte[] content, int version) {
        	EncryptedBlob entry = new EncryptedBlob();
            entry.data = content;
            entry.mimeType = String.valueOf(version);
            entries.put(key, entry);
        }

    }

}
