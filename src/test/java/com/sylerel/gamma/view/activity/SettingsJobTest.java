/*
 * Runs the settings screen against the StandInServer set up by StandInTest. A registered user
 * opens settings from the main menu, toggles the start-on-boot checkbox, then receives passcode
 * policies that the server pushes. The policy helper posts an admin push and polls until the
 * settings screen shows the dialog for that policy, returning it so the test can confirm it. Order
 * matters: the PIN is set under the mandatory policy before the forbidding policy removes it, and
 * an exit-app broadcast closes the screen at the end.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.StandInTest;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: the settings screen from the main menu saves its preferences and follows the server's PIN policy. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsJobTest extends StandInTest {
    /**
     * The number the user registers with, which is also the target of every admin push.
     */
    private static final String USER = "61488888888";
    /** Pushes a passcode policy; returns the settings screen's dialog telling of it. */
    private AlertDialog policy(SettingsActivity settings, String policy, int message) throws Exception {
        // The push must report exactly one delivery; otherwise no dialog would ever appear and the
        // poll would time out.
        assertEquals("{\"sent\":1}", server.post("/admin/push?user=" + USER, "<iq type='set'><query xmlns="
                + "'http://sylerel.com/xmpp/user-customisation'><PasscodePolicy>" + policy + "</PasscodePolicy></query></iq>"));
        String text = settings.getString(message);
        // Both a dialog and a matching message are required, because an earlier dialog may still
        // be the latest one.
        assertTrue(StandInServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsSavePreferencesAndForceMandatoryPin() throws Exception {
        XMPPService service = Host.bindService();
        MainActivity main = Phone.register(server, USER);
        // Waiting for ONLINE lets the later pushes reach a connected client.
        assertTrue(StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is started for a result, so it is taken from the started-for-result queue and
        // built from that same intent.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        // The connstartup key backs app.preferences.startOnBoot, so the two must agree both before
        // and after the click.
        CheckBoxPreference onBoot = (CheckBoxPreference) settings.findPreference("connstartup");
        boolean before = onBoot.isChecked();
        assertEquals(before, app.preferences.startOnBoot);
        ListView list = settings.getListView();
        int position = onBoot.getOrder();
        // The preference's order is used as its list position, and clicking that item toggles it
        // as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(!before, onBoot.isChecked());
        assertEquals(!before, app.preferences.startOnBoot);

        // the server makes a PIN mandatory: the screen asks for one and re-encrypts the keys with it
        policy(settings, "1", R.string.passcode_policy_mandatory).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmation run and start the PIN screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pin = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), pin.intent.getComponent().getClassName());
        // The PIN screen is opened with no back button, and the PIN stays disabled until a result
        // comes back.
        assertFalse(pin.intent.getBooleanExtra(PinActivity.backButtonAllowedExtra, true));
        assertFalse(app.preferences.pinEnabled);
        // Returning RESULT_OK with the PIN as a char array makes the screen set it; the test polls
        // for up to twenty seconds for this to finish.
        shadowOf(settings).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("pin", "2468".toCharArray()));
        assertTrue("PIN not set", StandInServer.await(() -> app.preferences.pinEnabled, 20000));
        // The key manager now holds the new PIN as its password and stays ready.
        assertEquals("2468", new String(app.keyManager.passwordChars));
        assertTrue(app.keyManager.isReady());

        // then the server forbids PINs: confirming the dialog removes it
        policy(settings, "2", R.string.passcode_policy_none).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the confirmation; the removal is then polled, and the key manager must
        // remain ready without a PIN.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("PIN not removed", StandInServer.await(() -> !app.preferences.pinEnabled, 20000));
        assertTrue(app.keyManager.isReady());

        // The exit broadcast finishes the settings screen once the main looper runs.
        AppBroadcasts.sendExitApp(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
    }
}
