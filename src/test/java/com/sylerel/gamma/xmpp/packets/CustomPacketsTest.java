/*
 * Builds each custom IQ and message extension, writes it with toXML, reads it back through Smack's
 * PacketParserUtils.parseStanza, and checks that the parsed fields match what was set. The IQ
 * cases go through roundTrip, which also requires the parsed packet to write identical child XML.
 * The file offer and the raw customisation and pin-policy pushes are parsed directly and checked
 * field by field. The message case puts six extensions on one message, then checks the null and
 * empty inputs on their own messages.
 */
package com.sylerel.gamma.xmpp.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sylerel.gamma.data.model.EncryptedBlob;
import com.sylerel.gamma.xmpp.XMPPClient;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.extension.ReceiptExtension;
import com.sylerel.gamma.xmpp.extension.RemoteWipeExtension;
import com.sylerel.gamma.xmpp.extension.RepeatAlert;
import com.sylerel.gamma.xmpp.extension.VCardUpdateElement;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.si.packet.StreamInitiation;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom IQs and message extensions, parsed by the providers XMPPClient registers. */
@RunWith(RobolectricTestRunner.class)
public class CustomPacketsTest {

    /**
     * Runs before every test, so each parse below finds the custom providers already registered.
     */
    @Before
    public void registerProviders() {
        // The instance is not kept; only the constructor's side effect of registering providers is
        // needed.
        new XMPPClient(RuntimeEnvironment.getApplication());
    }

    /**
     * The cast is unchecked because of erasure: a wrong target type fails with ClassCastException
     * where the caller assigns the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Stanza> T parse(CharSequence xml) throws Exception {
        return (T) PacketParserUtils.parseStanza(xml.toString());
    }

    /** Parses what the IQ writes and checks that the result writes the same again. */
    private static <T extends IQ> T roundTrip(T sent) throws Exception {
        // Passing null to toXML writes the IQ without an enclosing stream namespace, which
        // parseStanza reads as a standalone stanza.
        T got = parse(sent.toXML(null));
        // A different class here means the provider registered for this element and namespace
        // builds some other packet type.
        assertEquals(sent.getClass(), got.getClass());
        // Comparing the written child XML catches any attribute or child that the parser drops or
        // the writer leaves out, without asserting each field. It relies on the writer emitting
        // elements in a fixed order.
        assertEquals(sent.getChildElementXML().toString(), got.getChildElementXML().toString());
        return got;
    }

    @Test
    public void serviceIqsParseWhatTheyWrite() throws Exception {
        // The third constructor argument comes back unchanged in password, as the same text rather
        // than decoded.
        assertEquals("cGFzcw==", roundTrip(new AuthPacket("61411111111", "soprano", "cGFzcw==")).password);
        assertEquals("xmpp2.localhost", roundTrip(new RedirectPacket("xmpp2.localhost")).host);
        assertEquals(Arrays.asList("forms", "geolocation"), roundTrip(new FeaturesPacket(Arrays.asList("forms", "geolocation"), null)).features);
        // Each feature is written as a feature child of enabled-features. With a null second
        // argument nothing follows that element before the query's end tag.
        assertTrue(new FeaturesPacket(Arrays.asList("forms"), null).toXML(null).toString()
                .contains("<enabled-features><feature>forms</feature></enabled-features></query>"));
        // The constructor arguments map to present, backgroundTimeout and idleTimeout, in that
        // order.
        PinPolicyPacket pin = roundTrip(new PinPolicyPacket(true, 30, 300));
        assertTrue(pin.present);
        assertEquals(30, pin.backgroundTimeout);
        assertEquals(300, pin.idleTimeout);
        // a child element without the policy attributes keeps the policy read from the query
        pin = parse("<iq type='set' id='p1'><query xmlns='http://sylerel.com/xmpp/pin-policy' enabled='true'"
                + " background-timeout='30' idle-timeout='300'><note/></query></iq>");
        // enabled='true' gives present, and the two timeout attributes are read as ints even with
        // an unknown child after them.
        assertTrue(pin.present);
        assertEquals(30, pin.backgroundTimeout);
        assertEquals(300, pin.idleTimeout);
        // The string "1" passed in reads back as locked.
        assertTrue(roundTrip(new LockUserPacket("1")).isLocked());

        // role and addedBy are optional and set after construction; the owner has only a role, the
        // guest only addedBy.
        MeetingPacket.Participant owner = new MeetingPacket.Participant("ann", MeetingPacket.Action.ADD);
        owner.role = "owner";
        MeetingPacket.Participant guest = new MeetingPacket.Participant("bob", MeetingPacket.Action.MUTE);
        guest.addedBy = "ann";
        // Two participants with different actions, ADD and MUTE, so the written action of each is
        // compared by roundTrip.
        MeetingPacket meeting = new MeetingPacket("Team", Arrays.asList(owner, guest));
        meeting.jid = "m1@meetings.localhost";
        meeting.encrypted = true;
        // The jid and encrypted flag are also set after construction, so roundTrip's XML
        // comparison covers them as well as participant order.
        MeetingPacket gotMeeting = roundTrip(meeting);
        assertEquals("m1@meetings.localhost", gotMeeting.jid);
        // Index 1 is the guest, so this checks that addedBy stays with the second participant and
        // is not shifted onto the first.
        assertEquals("ann", gotMeeting.participants.get(1).addedBy);
    }

    @Test
    public void customisationPushIsRead() throws Exception {
        // Each child element of the query fills the field of the matching name.
        PasscodePolicyIQ policy = parse("<iq type='set' id='c1'><query xmlns='http://sylerel.com/xmpp/user-customisation'>"
                + "<PasscodePolicy>2</PasscodePolicy><PasscodeValidation>^[0-9]{6}$</PasscodeValidation>"
                + "<MainColor>#112233</MainColor><SecondaryColor>#445566</SecondaryColor>"
                + "<PasscodeDefinition>six digits</PasscodeDefinition></query></iq>");
        // The policy value stays a string, "2", rather than being parsed as a number.
        assertEquals("2", policy.passcodePolicy);
        // The validation pattern comes through as literal text, including its anchors and braces.
        assertEquals("^[0-9]{6}$", policy.passcodeValidation);
        assertEquals("#112233", policy.mainColor);
        assertEquals("#445566", policy.secondaryColor);
        assertEquals("six digits", policy.passcodeDefinition);
    }

    /**
     * The revision is stored in the blob's mimeType field. selectKey later reads it back as
     * keyRevision, so key("2", 1, 2) for ann yields keyRevision "2".
     */
    private static EncryptedBlob key(String revision, byte... data) {
        EncryptedBlob key = new EncryptedBlob();
        key.mimeType = revision;
        key.data = data;
        return key;
    }

    @Test
    public void fileOfferParsesWhatItWrites() throws Exception {
        // Built field by field and parsed directly, without roundTrip, because the checks are on
        // individual values.
        FileTransferInitiation offer = new FileTransferInitiation();
        offer.setType(IQ.Type.set);
        offer.setSessionID("s1");
        offer.setMimeType("image/png");
        offer.thread = "t1";
        StreamInitiation.File file = new StreamInitiation.File("a.png", 1234);
        file.setDesc("holiday");
        // The date is given in milliseconds, and the assert at 142 requires the same millisecond
        // value back.
        file.setDate(new Date(1500000000000L));
        offer.setFile(file);
        offer.keys = new HashMap<>();
        // Two members with different revisions and key lengths, so a mix-up between them would
        // show in the asserts.
        offer.keys.put("ann", key("2", (byte) 1, (byte) 2));
        offer.keys.put("bob", key("1", (byte) 3));
        offer.signature = new EncryptionInfo();
        offer.signature.signature = "c2lnbg==";
        // The arguments are mode, expiresAt, interval and unit, as the message test further down
        // asserts.
        offer.expiration = new Expiration(1, 1600000000000L, 5, 2);
        DataForm form = new DataForm(DataForm.Type.form);
        FormField method = new FormField("stream-method");
        method.addOption(new FormField.Option("http://jabber.org/protocol/ibb"));
        form.addField(method);
        // The stream-method form travels with the offer; only the field's presence is checked
        // after parsing.
        offer.setFeatureNegotiationForm(form);

        // The whole IQ is parsed, so this depends on the provider registered in registerProviders.
        FileTransferInitiation got = parse(offer.toXML(null));
        assertEquals("s1", got.getSessionID());
        assertEquals("image/png", got.getMimeType());
        assertEquals("t1", got.thread);
        assertEquals("a.png", got.getFile().getName());
        assertEquals(1234, got.getFile().getSize());
        assertEquals("holiday", got.getFile().getDesc());
        assertEquals(1500000000000L, got.getFile().getDate().getTime());
        assertEquals("c2lnbg==", got.signature.signature);
        assertEquals(1600000000000L, got.expiration.expiresAt);
        assertEquals(5, got.expiration.interval);
        assertNotNull(got.getFeatureNegotiationForm().getField("stream-method"));
        // selectKey copies the named member's entry into keyRevision and encryptedKey, the latter
        // as Base64 text. For bob that is "1" and the single byte 3.
        got.selectKey("bob");
        assertEquals("1", got.keyRevision);
        assertArrayEquals(new byte[] {3}, Base64.decode(got.encryptedKey, Base64.DEFAULT));
        // Selecting another member overwrites the previous selection: keyRevision becomes ann's
        // "2".
        got.selectKey("ann");
        assertEquals("2", got.keyRevision);
    }

    @Test
    public void messageExtensionsParseWhatTheyWrite() throws Exception {
        Message sent = new Message();
        sent.setBody("hi");
        sent.addExtension(new ReceiptExtension("p1", 4));
        sent.addExtension(new Expiration(1, 1600000000000L, 5, 2));
        sent.addExtension(new RemoteWipeExtension("p2"));
        sent.addExtension(new RepeatAlert(1700000000000L));
        sent.addExtension(new GeolocationExtension("p3", 2, "151.2", "-33.8"));
        sent.addExtension(new VCardUpdateElement("a1b2"));
        // Each extension is looked up below by its element name and namespace, so all six must
        // survive in one message.
        Message got = parse(sent.toXML(null));

        ReceiptExtension receipt = got.getExtension(ReceiptExtension.ELEMENT, ReceiptExtension.NAMESPACE);
        assertEquals("p1", receipt.packetId);
        assertEquals(4, receipt.status);
        Expiration expiration = got.getExtension(Expiration.ELEMENT, Expiration.NAMESPACE);
        assertEquals(1, expiration.mode);
        assertEquals(1600000000000L, expiration.expiresAt);
        assertEquals(5, expiration.interval);
        assertEquals(2, expiration.unit);
        assertEquals("p2", ((RemoteWipeExtension) got.getExtension(RemoteWipeExtension.ELEMENT, RemoteWipeExtension.NAMESPACE)).target);
        assertEquals(1700000000000L, ((RepeatAlert) got.getExtension(RepeatAlert.ELEMENT, RepeatAlert.NAMESPACE)).expireTime);
        GeolocationExtension location = got.getExtension(GeolocationExtension.ELEMENT, GeolocationExtension.NAMESPACE);
        assertEquals("p3", location.packetId);
        assertEquals(2, location.status);
        assertEquals("151.2", location.longitude);
        assertEquals("-33.8", location.latitude);
        assertEquals("a1b2", ((VCardUpdateElement) got.getExtension(VCardUpdateElement.ELEMENT, VCardUpdateElement.NAMESPACE)).photoHash);

        // a wipe without target wipes every chat; an empty photo hash (no avatar) stays apart from none said
        Message bare = new Message();
        bare.addExtension(new RemoteWipeExtension(null));
        bare.addExtension(new VCardUpdateElement(""));
        got = parse(bare.toXML(null));
        // The missing target reads back as the literal string "all".
        assertEquals("all", ((RemoteWipeExtension) got.getExtension(RemoteWipeExtension.ELEMENT, RemoteWipeExtension.NAMESPACE)).target);
        assertEquals("", ((VCardUpdateElement) got.getExtension(VCardUpdateElement.ELEMENT, VCardUpdateElement.NAMESPACE)).photoHash);
        bare = new Message();
        bare.addExtension(new VCardUpdateElement(null));
        // A null photo hash reads back as null, unlike the empty string just above.
        assertNull(((VCardUpdateElement) parse(bare.toXML(null)).getExtension(VCardUpdateElement.ELEMENT, VCardUpdateElement.NAMESPACE)).photoHash);
    }
}
