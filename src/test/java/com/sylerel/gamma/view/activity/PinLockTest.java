package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J3 PIN: the server's pin-policy push sets the timeouts (a disabled one clears them); the idle
 * timer and the background timeout bring the PIN screen, which refuses a wrong PIN and unlocks
 * with the right one; the user-customisation push that allows no PIN removes it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PinLockTest extends StandInTest {
    private static final String USER = "61466666666";
    /** Waits for the lock screen to be started and opens it. */
    private ActivityController<PinActivity> lockScreen() throws Exception {
        Intent lock = Phone.awaitStarted(PinActivity.class, 1000);
        assertTrue(lock.hasExtra(PinActivity.pinPolicyExtra));
        return Robolectric.buildActivity(PinActivity.class, lock).setup();
    }

    @Test
    public void policyTimeoutsLockAndPinUnlocks() throws Exception {
        XMPPService service = Host.bindService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.register(server, USER, "2468")).setup();
        // the push handlers are in place once the key upload that follows them reached the server
        assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE
                && server.logCount("key " + USER + " 2") == 1, 30000));

        server.post("/admin/push?user=" + USER, "<iq type='set'><query xmlns='http://sylerel.com/xmpp/pin-policy'"
                + " enabled='true' background-timeout='2' idle-timeout='30'/></iq>");
        assertTrue(StandInServer.await(() -> app.preferences.idleTimeoutSeconds == 30, 10000));
        assertEquals(2, app.preferences.backgroundPinTimeout);

        main.get().onUserInteraction(); // the idle timer starts again with the new timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ActivityController<PinActivity> lock = lockScreen();
        Phone.enterPin(lock.get(), "1357");
        assertEquals(View.VISIBLE, lock.get().errorText.getVisibility());
        assertFalse(lock.get().isFinishing());
        assertFalse(app.keyManager.isReady());
        lock.get().onBackPressed();
        assertFalse(lock.get().isFinishing());
        Phone.enterPin(lock.get(), "2468");
        assertTrue(lock.get().isFinishing());
        assertTrue(app.keyManager.isReady());
        lock.pause().stop().destroy();

        main.pause().stop(); // in the background longer than the shorter timeout
        StandInServer.await(() -> false, 2500);
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        main.restart().resume();
        lock = lockScreen();
        Phone.enterPin(lock.get(), "2468");
        lock.pause().stop().destroy();

        // a disabled policy sets no timeouts
        server.post("/admin/push?user=" + USER, "<iq type='set'><query xmlns='http://sylerel.com/xmpp/pin-policy'"
                + " enabled='false' background-timeout='2' idle-timeout='30'/></iq>");
        assertTrue(StandInServer.await(() -> app.preferences.idleTimeoutSeconds == 0 && app.preferences.backgroundPinTimeout == 0, 10000));

        // the organisation no longer allows a PIN: confirming the policy dialog removes it
        server.post("/admin/push?user=" + USER, "<iq type='set'><query xmlns='http://sylerel.com/xmpp/user-customisation'>"
                + "<PasscodePolicy>2</PasscodePolicy></query></iq>");
        assertTrue(StandInServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandInServer.await(() -> !app.preferences.pinEnabled, 10000));
        app.keyManager.unlock("2468".toCharArray());
        assertFalse(app.keyManager.isReady());
        assertTrue(app.keyManager.ensureUnlocked());
    }
}
