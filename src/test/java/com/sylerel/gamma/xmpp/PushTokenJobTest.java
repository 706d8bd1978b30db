/*
 * Registers one user and reads the push tokens the app sends from the server's log, three times
 * over. awaitTokenSent counts this user's push-token lines and, once the count reaches n, returns
 * the token on the last one. Between sends the server drops the session to force a reconnect:
 * first after the instance id is reset, then after the package's versionCode is raised.
 */
package com.sylerel.gamma.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J17: the push token from the instance id reaches the server, and is fetched again only for a new app version. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTokenJobTest extends StandInTest {
    private static final String USER = "61455555555";
    /** Waits for the n-th push-token IQ of the user at the stand-in; returns its token. */
    private String awaitTokenSent(int n) throws Exception {
        // The trailing space keeps other users' lines out, and whatever follows the prefix is the
        // token.
        String prefix = "push-token " + USER + " ";
        // A one-element array lets the lambda hand back the last token, since a lambda can't
        // assign a local variable.
        String[] last = new String[1];
        assertTrue("push token IQs: " + server.log(), StandInServer.await(() -> {
            int count = 0;
            String log;
            try {
                log = server.log();
            } catch (java.io.IOException ex) {
                // A log that can't be read counts as not yet, so await polls again.
                return false;
            }
            for (String line : log.split("\n"))
                if (line.startsWith(prefix)) {
                    count++;
                    last[0] = line.substring(prefix.length());
                }
            // The count must be exactly n, so a count past n also fails once await times out.
            return count == n;
        }, 40000));
        return last[0];
    }

    @Test
    public void tokenIsSavedSentAndFetchedOnlyForNewVersion() throws Exception {
        Host.bindService();
        Phone.register(server, USER);
        String token = awaitTokenSent(1);
        assertTrue(token, token.matches("[A-Za-z0-9_-]+:[A-Za-z0-9_-]+"));
        assertEquals(token, app.preferences.pushToken);
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("gpid", null));

        // the instance id is reset on the device: a fetch would now make another token
        InstanceID.getInstance(app);
        InstanceIDListenerService.a(app, InstanceID.b);
        server.post("/admin/drop?user=" + USER, "");
        // The same token is sent again, so a reconnect on its own does not fetch a new one.
        assertEquals(token, awaitTokenSent(2));
        assertEquals(2, server.logCount("push-token " + USER + " " + token));

        // Setting versionCode to 2 in Robolectric's package info makes the app see a new version
        // on its next connection.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        server.post("/admin/drop?user=" + USER, "");
        String renewed = awaitTokenSent(3);
        assertNotEquals(token, renewed);
        assertEquals(renewed, app.preferences.pushToken);
    }
}
