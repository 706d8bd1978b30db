/*
 * Drives the email registration, SMS registration and security screens through their failure cases
 * under Robolectric with a paused main looper, reading the message of the latest alert dialog each
 * time. Before each test, setUp binds the service through Host. Helpers switch the device offline
 * by clearing the active network, and point named endpoints at chosen URLs through default shared
 * preferences. Refusals made before any request are asserted at once, while replies that come
 * later are polled with StandInServer.await against a timeout in milliseconds.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma_telstra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2's error paths: what registration refuses and the errors it shows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegistrationRulesTest {
    /**
     * Robolectric's application, cast so the tests can read accountJid and preferences directly.
     */
    private final GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each screen opens with the service already bound through
        // Host.
        Host.bindService();
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was created or the latest one has been dismissed, so a stale dialog
        // from an earlier step never counts as the current error.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private void setOffline() {
        // With no active network info the connectivity manager reports no network, which the
        // screens treat as being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void setEndpoint(String name, String url) {
        // commit writes synchronously, so a screen built after this call already reads the new URL
        // under that key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(name, url).commit();
    }

    @Test
    public void emailKeyEmptyOrOfflineIsRefused() {
        EmailRegistrationActivity email = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
        // With the key field still empty, the no-key message must be shown synchronously, because
        // the assertion follows without any polling.
        email.findViewById(R.id.email_register_btn).performClick();
        assertEquals(app.getString(R.string.register_email_no_key), shownMessage());
        ((TextView) email.findViewById(R.id.email_registration_key)).setText("0123456789abcdef0123456789abcdef");
        // Once a key is present, the next refusal must come from the connectivity check instead.
        setOffline();
        email.findViewById(R.id.email_register_btn).performClick();
        assertEquals(app.getString(R.string.register_email_no_network), shownMessage());
        // Neither refusal may leave an account identity set on the application.
        assertNull(app.accountJid);
    }

    @Test
    public void unknownEmailKeyIsNotFound() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // The server is configured on the app before the screen is built, and
            // try-with-resources closes it even when an assertion fails.
            server.configure(app);
            EmailRegistrationActivity email = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
            ((TextView) email.findViewById(R.id.email_registration_key)).setText("0123456789abcdef0123456789abcdef");
            email.findViewById(R.id.email_register_btn).performClick();
            String notFound = app.getString(R.string.registererror_matchnotfound);
            // The not-found reply comes back asynchronously, so the dialog is polled for up to ten
            // seconds.
            assertTrue(StandInServer.await(() -> notFound.equals(shownMessage()), 10000));
            // The screen stays open until the user acknowledges the dialog.
            assertFalse(email.isFinishing());
            // Pressing the positive button finishes the screen with RESULT_CANCELED for its
            // caller.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(StandInServer.await(email::isFinishing, 1000));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(email).getResultCode());
        }
    }

    @Test
    public void smsRegistrationReportsServerDownAndOffline() throws Exception {
        // The test expects port 1 on localhost to be unreachable, and the SMS screen reports that
        // failure as the server being down.
        setEndpoint("destination_endpoint", "http://localhost:1/destination");
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.register_btn).performClick();
        String down = app.getString(R.string.registererror_matchdown);
        assertTrue(StandInServer.await(() -> down.equals(shownMessage()), 10000));
        // Once offline, the same button is refused at once with the email screen's no-network
        // string, which both screens use.
        setOffline();
        registration.findViewById(R.id.register_btn).performClick();
        assertEquals(app.getString(R.string.register_email_no_network), shownMessage());
    }

    @Test
    public void securityScreenReportsKeyPostFailure() throws Exception {
        // The poke endpoint is made unreachable and an account identity is set, so the security
        // screen has a key to post and the post fails.
        setEndpoint("poke_endpoint", "http://localhost:1/poke");
        app.accountJid = "0123456789abcdef0123456789abcdef";
        Activity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        // Skipping the PIN still posts the key; the failure shows as the literal Server error
        // text, polled for up to twenty seconds.
        security.findViewById(R.id.security_skip_btn).performClick();
        assertTrue(StandInServer.await(() -> "Server error".equals(shownMessage()), 20000));
        // After the failure no next activity has been started and the PIN stays disabled.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.preferences.pinEnabled);
    }
}
