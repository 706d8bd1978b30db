/*
 * Walks one new user from the terms screen to an online main screen in Robolectric's paused looper
 * mode. Each screen is built from the intent its predecessor started, as returned by
 * Phone.awaitStarted or Phone.secure, so the steps must run in this order. The service is bound
 * first and read again at the end, when its client must reach ONLINE.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J2 Registration by SMS key with a new PIN: terms → registration → SMS → security → PIN → main, online. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SmsRegistrationTest extends StandInTest {
    @Test
    public void termsToMainWithPin() throws Exception {
        XMPPService service = Host.bindService();
        Phone.installSmsApp();
        // setup() takes the activity through create, start and resume so its views exist for the
        // click.
        Activity terms = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        terms.findViewById(R.id.terms_continue_btn).performClick();
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class,
                Phone.awaitStarted(RegistrationActivity.class, 1000)).setup().get();
        // Taken just before the click, so the elapsed time checked below covers both the click and
        // the SMS send.
        long clicked = System.currentTimeMillis();
        registration.findViewById(R.id.register_btn).performClick();
        Intent sms = Phone.sendSms(server, "61444444444");
        // the match poll waits its 5 seconds without holding up the main thread
        assertTrue("the main thread waited for the poll", System.currentTimeMillis() - clicked < 5000);
        // For an sms: URI the scheme-specific part is the number, so the registration SMS must go
        // to +61400000000.
        assertEquals("+61400000000", sms.getData().getSchemeSpecificPart());
        Phone.awaitStarted(SecurityActivity.class, 40000);
        // The saved username is the number that Phone.sendSms was given.
        assertEquals("61444444444", app.preferences.username);

        Intent main = Phone.secure(Robolectric.buildActivity(SecurityActivity.class).setup().get(), "4821");
        assertTrue(app.preferences.pinEnabled);
        assertNull("the new PIN also went to re-encrypting keys", app.keyManager.pinListener);
        assertNotNull(app.keyManager.getActiveKeyId());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // the server encrypts the login password with the posted public key: logging in proves it has it
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
        app.keyManager.unlock("1111".toCharArray());
        // Unlocking with a PIN other than 4821 must leave the private key unset.
        assertTrue(app.keyManager.privateKey == null);
    }
}
