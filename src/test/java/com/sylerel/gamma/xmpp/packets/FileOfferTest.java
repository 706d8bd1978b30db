/*
 * Turns Smack's plain StreamInitiation offer into a FileTransferInitiation carrying per-member
 * wrapped keys, mime type and thread, then adds a signature and expiry. It parses only the child
 * element XML with InitiationParser, so no provider registration is needed. Each member's key is
 * then selected in turn. Finally the same offer is written again with keys and signature cleared.
 */
package com.sylerel.gamma.xmpp.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.sylerel.gamma.data.model.EncryptedBlob;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.si.packet.StreamInitiation;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOfferTest {
    /**
     * The int revision is turned into a string in mimeType. After selectKey, revision 3 shows up
     * as keyRevision "3".
     */
    private static EncryptedBlob key(int revision, byte... data) {
        EncryptedBlob key = new EncryptedBlob();
        key.data = data;
        key.mimeType = String.valueOf(revision);
        return key;
    }

    /**
     * A meeting file as XmppConnection offers it, rebuilt from Smack's plain offer: each member's
     * wrapped key, the type, thread, signature and expiry travel, and each member's phone takes its
     * own key. An offer without keys (a form, a meeting without encryption) carries none.
     */
    @Test
    public void meetingOfferCarriesEveryMembersKeyAndTheExpiry() throws Exception {
        StreamInitiation plain = new StreamInitiation();
        plain.setSessionID("sid-1");
        StreamInitiation.File file = new StreamInitiation.File("IMG-1.jpg", 1234);
        // The description is plain text here; the test only checks it survives unchanged.
        file.setDesc("1700000000000");
        plain.setFile(file);
        DataForm form = new DataForm(DataForm.Type.form);
        FormField method = new FormField("stream-method");
        method.addOption(new FormField.Option("http://jabber.org/protocol/ibb"));
        form.addField(method);
        plain.setFeatureNegotiationForm(form);
        plain.setType(IQ.Type.set);
        Map<String, EncryptedBlob> keys = new HashMap<>();
        keys.put("61400000001", key(2, (byte) 1, (byte) 2));
        keys.put("61400000002", key(3, (byte) 3, (byte) 4));

        // The keys, mime type and thread are passed in separately; the session id, file and form
        // are taken from the plain offer.
        FileTransferInitiation offer = FileTransferInitiation.parseStreamInitiation(plain, keys, "image/jpeg", "thread-7");
        offer.setType(IQ.Type.set);
        offer.signature = new EncryptionInfo();
        offer.signature.signature = "c2lnbmVk";
        offer.expiration = new Expiration(3, 1700000100000L, 5, 2);
        // The parser is handed the child element alone, so the IQ envelope is never parsed.
        FileTransferInitiation got = (FileTransferInitiation) new FileTransferInitiation.InitiationParser()
                .parse(PacketParserUtils.getParserFor(offer.getChildElementXML().toString()));

        assertEquals("sid-1", got.getSessionID());
        assertEquals("image/jpeg", got.getMimeType());
        assertEquals("thread-7", got.thread);
        assertEquals("1700000000000", got.getFile().getDesc());
        assertEquals(1234, got.getFile().getSize());
        assertEquals("c2lnbmVk", got.signature.signature);
        assertEquals(1700000100000L, got.expiration.expiresAt);
        assertEquals(3, got.expiration.mode);
        got.selectKey("61400000002");
        assertEquals("3", got.keyRevision);
        // Both sides are trimmed because Base64.DEFAULT ends its output with a line break, and the
        // parsed key may or may not keep it.
        assertEquals(Base64.encodeToString(new byte[]{3, 4}, Base64.DEFAULT).trim(), got.encryptedKey.trim());
        got.selectKey("61400000001");
        assertEquals("2", got.keyRevision);
        assertEquals(Base64.encodeToString(new byte[]{1, 2}, Base64.DEFAULT).trim(), got.encryptedKey.trim());

        // The same offer object is reused, so the file, thread and expiry still travel; only keys
        // and signature are cleared.
        offer.keys = null;
        offer.signature = null;
        FileTransferInitiation open = (FileTransferInitiation) new FileTransferInitiation.InitiationParser()
                .parse(PacketParserUtils.getParserFor(offer.getChildElementXML().toString()));
        assertNull(open.encryptedKey);
        assertNull(open.signature);
    }
}
