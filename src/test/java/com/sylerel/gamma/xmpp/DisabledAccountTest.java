/*
 * Registers an account, has the server disable it through the admin endpoint, and waits up to 30 s
 * for the app's preferences to record this. The connection state is then read once and must not be
 * ONLINE.
 */
package com.sylerel.gamma.xmpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.status.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
/** A test class of its own: the app's singletons live as long as the test JVM. */
public class DisabledAccountTest extends StandInTest {
    @Test
    public void disabledAccountDoesNotGetOnline() throws Exception {
        XMPPService service = Host.bindService();
        Phone.register(server, "61422222222");
        server.post("/admin/disable?user=61422222222", "");
        assertTrue(StandInServer.await(() -> app.preferences.accountDisabled, 30000));
        // This is a single read taken right after the flag is set, not a wait.
        assertFalse(service.client.connectionState == ConnectionState.ONLINE);
    }
}
