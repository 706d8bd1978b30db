/*
 * Drives the app's PIN flows under Robolectric with a paused main looper, so timed callbacks run
 * only when a test moves the looper clock on. Each test starts from the state setUp builds: a
 * registered number whose key pair was stored under PIN, with the PIN lock on but the key manager
 * still locked. answerPin is the shared step: it waits for the PIN screen a caller started, types
 * a PIN and, once that screen finishes, hands its result back to the caller so the caller's own
 * result handling moves the flow on. The tests then check the key manager, the preferences and the
 * visible views.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.util.RegistrationHelper;
import com.sylerel.gamma.xmpp.packets.PasscodePolicyIQ;
import com.sylerel.gamma_telstra.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J3's rules: the main screen's PIN gate, the profile's PIN actions, forgot PIN and the idle timer. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PinRulesTest {
    /**
     * The PIN setUp stores the key pair under; unlocking with it is what makes the key manager
     * ready.
     */
    private static final String PIN = "2468";
    /**
     * The Robolectric application; its preferences and keyManager are where each test reads the
     * outcome of a flow.
     */
    private final GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();

    /** A registered app with a PIN, after a restart: the key pair stored under the PIN, still locked. */
    @Before
    public void setUp() {
        // The binding is recorded as a started service, which is why the main gate test clears
        // that record before checking for the real start.
        Host.bindService();
        // Writes a registered account's preferences straight into the default shared preferences;
        // commit() is synchronous, so they are in place before the PIN is submitted on the next
        // line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("msisdn", "61477777777")
                .putString("poke_endpoint", "http://localhost:1/poke").putInt("port", 1).commit();
        // Stores the key pair under the PIN; the callback ignores success and error.
        new RegistrationHelper(app, (success, error) -> { }).submitPin(PIN.toCharArray());
        // With the lock on, screens that need the key ask for the PIN first.
        app.preferences.setPinLockEnabled(true);
    }

    /** Opens the PIN screen the caller started for a result, enters the PIN and hands the result back. */
    private static PinActivity answerPin(Activity caller, String pin) throws Exception {
        // Waits up to 1000 ms for the PIN screen's intent; the same intent is later handed back so
        // the caller can match the result to its request.
        Intent request = Phone.awaitStarted(PinActivity.class, 1000);
        ActivityController<PinActivity> screen = Robolectric.buildActivity(PinActivity.class, request).setup();
        Phone.enterPin(screen.get(), pin);
        // A wrong PIN leaves the screen open, so no result is delivered and the live screen is
        // returned for the test to inspect its error text.
        if (screen.get().isFinishing()) {
            shadowOf(caller).receiveResult(request, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            screen.pause().stop().destroy();
        }
        // After a right PIN this screen is already destroyed; callers then only use the caller's
        // state.
        return screen.get();
    }

    @Test
    public void mainGateRefusesWrongPinAndStartsServiceWithRight() throws Exception {
        // Built without an intent, the main screen finds the lock on and the key locked, so it
        // starts the PIN screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices(); // the host records the binding as one
        // "1111" is not the stored PIN, so the gate stays open and shows its error.
        PinActivity gate = answerPin(main, "1111");
        assertEquals(View.VISIBLE, gate.errorText.getVisibility());
        assertFalse(gate.isFinishing());
        // Nothing is started until the key is unlocked.
        assertNull(shadowOf(app).getNextStartedService());
        gate.findViewById(R.id.pin_span).performClick(); // forgot PIN
        assertEquals(app.getString(R.string.forgot_passcode_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        gate.onBackPressed();
        // answerPin forwards results only from a finished screen, so the cancel the back press
        // leads to is handed to main here; a cancelled gate finishes the main screen.
        shadowOf(main).receiveResult(new Intent(main, PinActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPin(main, PIN);
        assertTrue(app.keyManager.isReady());
        // The right PIN unlocks the key, and main then starts the service with the application's
        // own service intent action.
        assertEquals(app.serviceIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void profileResetsRemovesAndCreatesPin() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.reset_passcode_btn).performClick();
        answerPin(profile, PIN); // the current PIN, then the new one
        answerPin(profile, "97531");
        // The new PIN is applied asynchronously, so the test polls up to 10 s until the key
        // manager's password is "97531".
        assertTrue(StandInServer.await(() -> new String(app.keyManager.passwordChars).equals("97531"), 10000));
        // The old PIN no longer unlocks the key, the new one does.
        app.keyManager.unlock(PIN.toCharArray());
        assertFalse(app.keyManager.isReady());
        app.keyManager.unlock("97531".toCharArray());
        assertTrue(app.keyManager.isReady());

        // Removing asks for the current PIN once; afterwards the profile offers to create one
        // again.
        profile.findViewById(R.id.remove_passcode_btn).performClick();
        answerPin(profile, "97531");
        assertTrue(StandInServer.await(() -> !app.preferences.pinEnabled, 10000));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.create_passcode_btn).getVisibility());
        assertTrue(app.keyManager.ensureUnlocked()); // under the built-in passcode

        // Creating takes one new PIN, after which the create button is hidden and that PIN unlocks
        // the key.
        profile.findViewById(R.id.create_passcode_btn).performClick();
        answerPin(profile, "1470");
        assertTrue(StandInServer.await(() -> app.preferences.pinEnabled, 10000));
        assertEquals(View.GONE, profile.findViewById(R.id.create_passcode_btn).getVisibility());
        app.keyManager.unlock("1470".toCharArray());
        assertTrue(app.keyManager.isReady());
    }

    @Test
    public void idleTimerLocksOnlyWithPinAndTimeout() throws Exception {
        // Clearing started activities after the main screen's setup leaves only what the idle
        // timer starts to be checked.
        app.setPassphrase(PIN.toCharArray());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        // A 5 s foreground timeout written straight into the preferences; with the lock off, 6
        // idle seconds still start nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pinForegroundTimeOut", 5).commit();
        app.preferences.setPinLockEnabled(false);
        main.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.preferences.setPinLockEnabled(true);
        // Trace: touch, 4 s, touch, 4 s: only 4 s since the last touch, below 5 s, so no lock; 2 s
        // more makes 6 s and the lock screen starts.
        main.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        main.onUserInteraction(); // a touch starts the timeout again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertNotNull(lock);
        Robolectric.buildActivity(PinActivity.class, lock).setup(); // the lock screen on top: no second lock
        // With a PIN screen already created, a further 6 s starts no second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The server's user-customisation push, as the client's handler takes it. */
    private void pushPolicy(String policy, String validation) {
        // Calls the client's handler directly with the policy and validation pattern, skipping the
        // server; idling the looper then runs what the handler posted, such as its dialog.
        new PasscodePolicyIQ.PasscodePolicyRequestHandler(app).handleIQRequest(new PasscodePolicyIQ(policy, validation, null, null, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customisationPushForcesStrongerPin() throws Exception {
        app.setPassphrase(PIN.toCharArray());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Policy "0" with a six-digit pattern: the stored four-digit PIN does not match, so the
        // strength dialog asks for a new PIN and "246813" is accepted.
        pushPolicy("0", "\\d{6}");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.passcode_policy_strength), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirm click's posted work start the PIN screen before answerPin waits for it.
        shadowOf(Looper.getMainLooper()).idle();
        answerPin(main, "246813");
        assertTrue(StandInServer.await(() -> new String(app.keyManager.passwordChars).equals("246813"), 10000));
        app.keyManager.unlock("246813".toCharArray());
        assertTrue(app.keyManager.isReady());
    }

    @Test
    public void customisationPushOnSettingsRemovesThenRequiresPin() throws Exception {
        app.setPassphrase(PIN.toCharArray());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Policy "2" allows no PIN; confirming its dialog turns the PIN off.
        pushPolicy("2", null);
        assertEquals(app.getString(R.string.passcode_policy_none), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandInServer.await(() -> !app.preferences.pinEnabled, 10000));

        // Policy "1" requires a PIN again; confirming starts the PIN screen over the settings
        // screen, whose new PIN then unlocks the key.
        pushPolicy("1", null);
        assertEquals(app.getString(R.string.passcode_policy_mandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerPin(settings, "1357");
        assertTrue(StandInServer.await(() -> app.preferences.pinEnabled, 10000));
        app.keyManager.unlock("1357".toCharArray());
        assertTrue(app.keyManager.isReady());
    }
}
