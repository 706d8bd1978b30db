/*
 * Writes a KeyPacket and checks its XML: the revision argument lands in keyrev, keyspec is 2, the
 * Base64 text is the element body, and the IQ type is set or get.
 */
package com.sylerel.gamma.xmpp.packets;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyPacketTest {

    @Test
    public void writesKeyUploadWithSpecAndRevision() {
        String xml = new KeyPacket(4, "UEtFWQ==").toXML(null).toString();
        assertTrue(xml, xml.contains("<key keyspec='2' keyrev='4'>UEtFWQ==</key>"));
        // Either type is accepted; the check only rules out a missing or other type.
        assertTrue(xml, xml.contains("type='set'") || xml.contains("type='get'"));
    }
}
