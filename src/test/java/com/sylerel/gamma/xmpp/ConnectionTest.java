package com.sylerel.gamma.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.status.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectionTest {
    private StandInServer server;
    private GammaApplication app;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        server.configure(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registeredAccountGoesOnlineAndReconnects() throws Exception {
        XMPPService service = Host.bindService();
        Phone.register(server, "61411111111");
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
        assertTrue(StandInServer.await(() -> app.preferences.vCardLoaded, 10000));
        String log = server.log();
        assertTrue(log, log.contains("auth 61411111111"));
        assertTrue(log, log.contains("login 61411111111"));
        assertTrue(log, log.contains("key 61411111111 2"));
        assertEquals(2, app.preferences.keyRevision);

        server.post("/admin/drop?user=61411111111", "");
        assertTrue("no reconnect", StandInServer.await(() -> server.logCount("login 61411111111") == 2
                && service.client.connectionState == ConnectionState.ONLINE, 40000));
    }
}
