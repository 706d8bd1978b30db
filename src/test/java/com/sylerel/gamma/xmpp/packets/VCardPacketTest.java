/*
 * Feeds bare vCard XML to VCardProvider and checks the custom fields it reads next to the standard
 * ones: the KEY credential, spec and revision, the photo, flags, geolocation and forms. The second
 * test gives malformed or partial values and checks that the defaults stay.
 */
package com.sylerel.gamma.xmpp.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VCardPacketTest {

    /**
     * The provider is called directly on a parser positioned over the vCard element, with no IQ
     * around it.
     */
    private static VCardPacket parse(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(xml);
        return (VCardPacket) new VCardPacket.VCardProvider().parse(parser);
    }

    @Test
    public void readsCustomKeyPhotoFlagsAndForms() throws Exception {
        VCardPacket card = parse("<vCard xmlns='vcard-temp'>"
                + "<NICKNAME>Ann</NICKNAME>"
                + "<KEY><TYPE>required</TYPE><CRED>QUJD</CRED><KEYSPEC>2</KEYSPEC><KEYREV>7</KEYREV></KEY>"
                + "<PHOTO><TYPE>image/png</TYPE><BINVAL>AAEC</BINVAL></PHOTO>"
                + "<ISA2P>true</ISA2P><ISLOCKED>true</ISLOCKED><GEOLOCATION>3</GEOLOCATION>"
                + "<soprano-forms><form><id>f1</id><name>Leave</name><ligature>fa_exchange</ligature></form>"
                + "<form><id>F1</id><name>Duplicate</name></form><form><name>no id</name></form></soprano-forms>"
                + "<N><FAMILY>Smith</FAMILY><GIVEN>Ann</GIVEN></N>"
                + "</vCard>");
        // KEY carries four children: TYPE sets keyRequired, and CRED, KEYSPEC and KEYREV fill the
        // other three fields.
        assertEquals("QUJD", card.keyCredential);
        assertTrue(card.keyRequired);
        assertEquals(2, card.keySpec);
        assertEquals(7, card.keyRevision);
        assertEquals("image/png", card.getAvatarMimeType());
        // Four Base64 characters decode to 3 bytes.
        assertEquals(3, card.getAvatar().length);
        assertTrue(card.isa2p);
        assertTrue(card.locked);
        assertEquals(3, card.geolocation);
        // Of the three forms only the first is kept: the one with id F1 and the one with no id are
        // both dropped, as the size of 1 shows.
        assertEquals(1, card.forms.size());
        // A form's id, name and ligature are stored in givenName, familyName and organization.
        assertEquals("f1", card.forms.get(0).givenName);
        assertEquals("Leave", card.forms.get(0).familyName);
        assertEquals("fa_exchange", card.forms.get(0).organization);
        assertEquals("Ann", card.getNickName());
        // The standard N element is still read alongside the custom ones.
        assertEquals("Smith", card.getLastName());
    }

    @Test
    public void badNumbersAndIncompletePhotoKeepDefaults() throws Exception {
        VCardPacket card = parse("<vCard xmlns='vcard-temp'>"
                + "<KEY><KEYSPEC>x</KEYSPEC><KEYREV>y</KEYREV></KEY>"
                + "<PHOTO><BINVAL>AAEC</BINVAL></PHOTO><ISA2P>yes</ISA2P></vCard>");
        // Non-numeric KEYSPEC and KEYREV leave both at their default of 1.
        assertEquals(1, card.keySpec);
        assertEquals(1, card.keyRevision);
        assertNull(card.keyCredential);
        // A KEY without TYPE leaves keyRequired false.
        assertFalse(card.keyRequired);
        // A PHOTO without TYPE gives no avatar, even though BINVAL is present.
        assertNull(card.getAvatar());
        // "yes" does not count as true for ISA2P.
        assertFalse(card.isa2p);
    }
}
