/*
 * Drives registration by email key from start to finish: the registration screen's link opens the
 * email screen, where a key got from the server's admin endpoint is typed in and sent. The email
 * screen's OK result is then handed back to the registration screen by hand. The test then expects
 * the security screen to start, gets past it with no PIN, and starts the main screen from the
 * intent that comes back. It ends by checking that the bound service's client comes online and
 * that the server logged one login for the number.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.TextView;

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

/** J2 Registration by email key, PIN skipped: registration → email key → security → main, online. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EmailRegistrationTest extends StandInTest {
    /** Follows the email link of the registration screen; returns the email registration screen. */
    static EmailRegistrationActivity openEmailRegistration(Activity registration) throws Exception {
        // The link is a span inside the text, so a click on the view itself would not reach it;
        // the first ClickableSpan is taken and clicked directly, and index 0 throws if the text
        // carries none.
        TextView link = registration.findViewById(R.id.register_email_link);
        ((Spannable) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // The click only records a started intent, so the screen is built from the intent that
        // Phone.awaitStarted hands back, with whatever extras the registration screen put on it.
        return Robolectric.buildActivity(EmailRegistrationActivity.class,
                Phone.awaitStarted(EmailRegistrationActivity.class, 1000)).setup().get();
    }

    @Test
    public void emailKeyToMain() throws Exception {
        // The service is bound before any screen exists so that its client's connection state can
        // be polled at the end.
        XMPPService service = Host.bindService();
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        EmailRegistrationActivity email = openEmailRegistration(registration);
        // The regex keeps only the word characters after "key":" in the reply, so {"key":"ab12"}
        // gives ab12; if the pattern does not match, replaceAll leaves the whole reply as the key.
        String key = server.post("/admin/email-key", "{\"msisdn\":\"61455555555\"}").replaceAll(".*\"key\":\"(\\w+)\".*", "$1");
        ((TextView) email.findViewById(R.id.email_registration_key)).setText(key);
        email.findViewById(R.id.email_register_btn).performClick();
        // The email screen only finishes once the key has been handled, so finishing is the sign
        // that the request went through.
        assertTrue(StandInServer.await(email::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        // Robolectric does not pass a finished screen's result to the screen that started it, so
        // the registration screen is given the OK by hand and can move on to the security step.
        shadowOf(registration).receiveResult(new Intent(registration, EmailRegistrationActivity.class), Activity.RESULT_OK, null);

        Intent security = Phone.awaitStarted(SecurityActivity.class, 1000);
        // Passing null to Phone.secure is the no-PIN case; the Intent it returns is the one that
        // opens the main screen.
        Intent main = Phone.secure(Robolectric.buildActivity(SecurityActivity.class, security).setup().get(), null);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
        // Exactly one login line is expected for the number, so a second login during this flow
        // fails the test.
        assertEquals(1, server.logCount("login 61455555555"));
    }
}
