package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * J1 Start: the launcher of a registered, unlocked app opens the main screen and the service gets
 * online. The launcher's binding already gets the connection going, as a newly created service
 * does; the main screen's own start of the service is checked in PinRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest extends StandInTest {
    @Test
    public void registeredAppOpensMainAndGoesOnline() throws Exception {
        XMPPService service = Host.bindService();
        Phone.register(server, "61433333333", null); // the security screen's main screen is not opened
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = Phone.awaitStarted(MainActivity.class, 5000);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
    }
}
