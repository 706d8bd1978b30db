package com.sylerel.gamma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.view.activity.PinActivity;
import com.sylerel.gamma.view.activity.RegistrationActivity;
import com.sylerel.gamma.view.activity.SecurityActivity;
import com.sylerel.gamma.view.customview.PinEntryLayout;
import com.sylerel.gamma_telstra.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The user's side of a test: the phone's SMS app, and registering through the app's screens. */
public final class Phone {
    private Phone() {
    }

    /** The SMS app that the registration screen hands the key to. */
    public static void installSmsApp() {
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, filter);
    }

    /** The SMS that the app asked the user to send: from this phone's number to the server. */
    public static Intent sendSms(StandInServer server, String msisdn) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] sms = new Intent[1];
        assertTrue("no SMS asked for", StandInServer.await(() -> {
            Intent next = shadow.getNextStartedActivity();
            if (next != null && Intent.ACTION_SENDTO.equals(next.getAction())) sms[0] = next;
            return sms[0] != null;
        }, 10000));
        Uri to = sms[0].getData();
        server.post("/sms", "{\"from\":\"" + msisdn + "\",\"to\":\"" + to.getSchemeSpecificPart()
                + "\",\"body\":\"" + sms[0].getStringExtra("sms_body") + "\"}");
        return sms[0];
    }

    /** Registers by SMS key through the registration and security screens, without a PIN; opens the main screen. */
    public static MainActivity register(StandInServer server, String msisdn) throws Exception {
        return Robolectric.buildActivity(MainActivity.class, register(server, msisdn, null)).setup().get();
    }

    /**
     * Registers by SMS key through the registration and security screens, creating the PIN (or
     * skipping it when null); returns the intent of the main screen that the security screen starts,
     * the registration screens closed as its flags ask.
     */
    public static Intent register(StandInServer server, String msisdn, String pin) throws Exception {
        installSmsApp();
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
        registration.get().findViewById(R.id.register_btn).performClick();
        sendSms(server, msisdn);
        awaitStarted(SecurityActivity.class, 40000);
        ActivityController<SecurityActivity> security = Robolectric.buildActivity(SecurityActivity.class).setup();
        Intent main = secure(security.get(), pin);
        security.pause().stop().destroy();
        registration.pause().stop().destroy();
        return main;
    }

    /** On the security screen: creates the PIN in the PIN screen, or skips when null; waits for the main screen. */
    public static Intent secure(Activity security, String pin) throws Exception {
        if (pin == null) {
            security.findViewById(R.id.security_skip_btn).performClick();
        } else {
            security.findViewById(R.id.security_create_pin_btn).performClick();
            Intent create = awaitStarted(PinActivity.class, 5000);
            ActivityController<PinActivity> screen = Robolectric.buildActivity(PinActivity.class, create).setup();
            enterPin(screen.get(), pin);
            shadowOf(security).receiveResult(create, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            screen.pause().stop().destroy();
        }
        return awaitStarted(MainActivity.class, 20000);
    }

    /** Types the PIN into the PIN screen digit by digit and presses Done. */
    public static void enterPin(PinActivity screen, String pin) {
        EditText field = ((PinEntryLayout) screen.findViewById(R.id.pin_entry_layout)).pinInput;
        for (char c : pin.toCharArray()) field.append(String.valueOf(c));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an activity of the class to be started. */
    public static Intent awaitStarted(Class<? extends Activity> type, long millis) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        assertTrue(type.getSimpleName() + " not started", StandInServer.await(() -> {
            Intent next;
            while ((next = shadow.getNextStartedActivity()) != null)
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        }, millis));
        return found[0];
    }
}
