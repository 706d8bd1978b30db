/*
 * Tests the app's key handling directly on the application's KeyManager and its
 * KeyManagementStore. It covers registering a key under a PIN, unlocking only with that PIN,
 * unlocking when no PIN was set, encrypting for a contact and decrypting and verifying with a
 * second KeyManager, and re-encrypting stored keys on a PIN change. The register helper creates
 * keys through RegistrationHelper.submitPin and reads the stored record back. addContact writes
 * roster rows, which exchange then looks up by jid. All state lives in the Robolectric
 * application's database and preferences.
 */
package com.sylerel.gamma.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.model.SecureSession;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.util.RegistrationHelper;

import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * In PAUSED mode, posted tasks run only when a test steps the main looper, which
 * pinChangeReencryptsEveryKey does through StandInServer.await.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KeyManagerTest {
    private GammaApplication app;
    private KeyManagementStore keys;

    @Before
    public void setUp() {
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        keys = app.keyManager.keyStore;
    }

    /** A key made as registration makes it (submitPin); suite 2 adds the row login adds after the upload. */
    private SecureSession register(String pin, int suite) {
        // The callback ignores the outcome; the test relies on submitPin having saved a key record
        // by the time loadKeyRecord runs.
        new RegistrationHelper(app, (ok, error) -> { }).submitPin(pin.toCharArray());
        SecureSession record = keys.loadKeyRecord();
        // For suite 2, the record is rewritten with keySpec 2 and revision 2, and the preference
        // revision is set to match. Suite 1 keeps what submitPin stored, revision 1, as
        // registeredKeyUnlocksOnlyWithItsPin checks.
        if (suite == 2) {
            record.keySpec = 2;
            record.keyRevision = 2;
            keys.saveKeyRecord(record);
            app.preferences.setKeyRevision(2);
        }
        return record;
    }

    /**
     * keyspec is the suite passed in rather than the record's keySpec; after register(…, 2) the
     * two match, and in suite 1 the test passes 1.
     */
    private void addContact(String jid, SecureSession key, int suite) {
        ContentValues row = new ContentValues();
        row.put("jid", jid);
        row.put("public_key", key.encodedPublicKey);
        row.put("keyspec", suite);
        row.put("keyrev", key.keyRevision);
        row.put("show_roster", 1);
        keys.database.insert("roster", null, row);
    }

    // Job: registration (SecurityActivity) stores a key that the PIN screen unlocks.
    @Test
    public void registeredKeyUnlocksOnlyWithItsPin() {
        SecureSession record = register("1234", 1);
        assertEquals(1, record.keyRevision);
        assertEquals(1, app.preferences.keyRevision);
        // A wrong PIN must leave the key manager not ready, and the right PIN must then unlock the
        // same stored record.
        app.setPassphrase("4321".toCharArray());
        assertFalse(app.keyManager.isReady());
        app.setPassphrase("1234".toCharArray());
        assertTrue(app.keyManager.isReady());
        // Equal moduli show that the unlocked private key is the pair of the stored public key.
        RSAPublicKey publicKey = (RSAPublicKey) new DefaultCipherSuite().decodePublicKey(record.encodedPublicKey);
        assertEquals(publicKey.getModulus(), ((RSAPrivateCrtKey) app.keyManager.privateKey).getModulus());
    }

    // Rule: with the PIN skipped at registration, a send unlocks the key with the built-in passphrase; never with a PIN set.
    @Test
    public void keyWithoutPinIsUnlockedWhenNeeded() {
        // Registering with app.passphrase as the PIN models a skipped PIN. ensureUnlocked then
        // fails while the pin lock preference is on and succeeds once it is off.
        register(new String(app.passphrase), 1);
        app.preferences.setPinLockEnabled(true);
        assertFalse(app.keyManager.ensureUnlocked());
        app.preferences.setPinLockEnabled(false);
        assertTrue(app.keyManager.ensureUnlocked());
    }

    @Test
    public void messageForPeerDecryptsAndVerifiesWithSuite1() throws Exception {
        exchange(1);
    }

    @Test
    public void messageForPeerDecryptsAndVerifiesWithSuite2() throws Exception {
        exchange(2);
    }

    // Job: a message encrypted for a contact's key (ChatManager) is read and verified at the contact (IncomingFileListener).
    private void exchange(int suite) throws Exception {
        SecureSession bob = register("2222", suite);
        SecureSession ann = register("1111", suite);
        addContact("ann@x", ann, suite);
        addContact("bob@x", bob, suite);
        // Ann's PIN becomes the app's passphrase, so Ann is the sender whose key signs the bundle.
        app.setPassphrase("1111".toCharArray());
        byte[] text = "meet at noon".getBytes("UTF-8");
        KeyManager.KeyBundle bundle = app.keyManager.encryptMessage(text, app.keyManager.getRecipientKeysByJid("bob@x"), suite);
        // The wrapped key is Base64-encoded with DEFAULT flags, which is the form decryptMessage
        // and verifySignature take below.
        String wrapped = Base64.encodeToString(bundle.entries.get("").data, Base64.DEFAULT);

        // Bob's phone: his key under his PIN
        keys.database.delete("key_management", null, null);
        // With key_management cleared, only Bob's record remains, so the new KeyManager can hold
        // no key but his.
        keys.saveKeyRecord(bob);
        KeyManager peer = new KeyManager(app, "2222".toCharArray());
        peer.unlock("2222".toCharArray());
        assertTrue(peer.isReady());
        // Decrypting with Bob's revision and the same suite must give back the exact plaintext
        // bytes.
        assertArrayEquals(text, peer.decryptMessage(wrapped, bundle.encryptedPayload, bob.keyRevision, suite));
        // a message to a revision the peer doesn't hold is tried with the keys it holds
        assertArrayEquals(text, peer.decryptMessage(wrapped, bundle.encryptedPayload, bob.keyRevision + 5, suite));
        // The signature is checked against the key stored for ann@x in the roster. The bit flip
        // below must turn the result to false.
        assertTrue(peer.verifySignature(bundle.encryptedPayload, Base64.encodeToString(bundle.signature, Base64.DEFAULT), "ann@x", wrapped, null, bob.keyRevision));
        bundle.signature[5] ^= 1;
        assertFalse(peer.verifySignature(bundle.encryptedPayload, Base64.encodeToString(bundle.signature, Base64.DEFAULT), "ann@x", wrapped, null, bob.keyRevision));
    }

    // Job: changing the PIN (profile/settings screens) re-encrypts every stored key.
    @Test
    public void pinChangeReencryptsEveryKey() throws Exception {
        register("1111", 2);
        app.setPassphrase("1111".toCharArray());
        // The PIN change completes off the calling path, so the service is bound first and its
        // result is awaited through preferences.pinEnabled.
        Host.bindService();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageHelper.unlockWithPin(screen, "5678".toCharArray(), "changing", true);
        assertTrue(StandInServer.await(() -> app.preferences.pinEnabled, 20000));
        // After the change, the old PIN must no longer unlock and the new one must.
        app.setPassphrase("1111".toCharArray());
        assertFalse(app.keyManager.isReady());
        app.setPassphrase("5678".toCharArray());
        assertTrue(app.keyManager.isReady());
        // Each stored record is decrypted directly with its own suite, salt and nonce under the
        // new PIN, covering every record and not only the current one.
        for (SecureSession r : keys.loadAllKeyRecords())
            assertNotNull(KeyManager.createCipherSuite(r.keySpec).decryptPrivateKey(r.encryptedPrivateKey, "5678".toCharArray(),
                    Base64.decode(r.salt, Base64.DEFAULT), Base64.decode(r.nonce, Base64.DEFAULT)));
    }
}
