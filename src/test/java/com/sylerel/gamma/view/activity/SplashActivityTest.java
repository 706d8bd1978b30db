/*
 * Opens each first-run screen on its own with Robolectric and checks its texts, its visibility and
 * the screen it starts next, with no server involved. Screens.open builds an activity from an
 * intent, Screens.started gets the intent a screen started for a given class, and
 * Screens.assertShown compares a view's text with a string. Screens started for a result are
 * followed through ShadowActivity, so their request codes can be checked and their intents reused.
 * Every test gets the application in setUp and binds the service first.
 */
package com.sylerel.gamma.view.activity;

import static com.sylerel.gamma.view.activity.Screens.assertShown;
import static com.sylerel.gamma.view.activity.Screens.open;
import static com.sylerel.gamma.view.activity.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.view.customview.PinEntryLayout;
import com.sylerel.gamma_telstra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first-run screens: launcher, terms, registration (SMS and email), security and PIN entry. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private GammaApplication app;

    @Before
    public void setUp() {
        // This is the application Robolectric built from the manifest, so the cast holds only
        // while that application is a GammaApplication.
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        Host.bindService();
    }

    /** J1, J2: the manifest's launcher opens the terms on a first run; they lead on to registration. */
    @Test
    public void firstRunOpensTermsThenRegistration() throws Exception {
        // Taking the launch intent from the package manager follows whichever activity the
        // manifest marks as launcher, rather than naming a class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // The launcher hands over to the next screen and finishes itself.
        assertTrue(splash.isFinishing());

        TermsConditionActivity terms = open(TermsConditionActivity.class, started(splash, TermsConditionActivity.class));
        assertShown(terms, R.id.terms_text, app.getString(R.string.terms_text));
        assertShown(terms, R.id.toolbar_title, app.getString(R.string.app_name));
        assertTrue(terms.findViewById(R.id.toolbar_icon).isShown());
        assertShown(terms, R.id.terms_continue_btn, app.getString(R.string.terms_accept));
        terms.findViewById(R.id.terms_continue_btn).performClick();
        started(terms, RegistrationActivity.class);
    }

    /** J2: registration by SMS key, with the link that opens registration by email key. */
    @Test
    public void registrationScreensOpen() {
        RegistrationActivity registration = open(RegistrationActivity.class, new Intent());
        assertShown(registration, R.id.register_btn, app.getString(R.string.email_register));
        TextView link = registration.findViewById(R.id.register_email_link);
        assertShown(registration, R.id.register_email_link, app.getString(R.string.register_by_email));
        // The link's text is a Spanned, and the first ClickableSpan over its whole length is the
        // one that opens email registration.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        // The span's onClick is called directly, with the link as its view.
        spans[0].onClick(link);
        ShadowActivity.IntentForResult email = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(EmailRegistrationActivity.requestCode, email.requestCode);

        // The intent that registration started is reused, so the email screen gets the same
        // extras.
        EmailRegistrationActivity byEmail = open(EmailRegistrationActivity.class, email.intent);
        assertShown(byEmail, R.id.email_registration_title, app.getString(R.string.email_registration_title));
        // An empty string, so the key field starts out blank.
        assertShown(byEmail, R.id.email_registration_key, "");
        assertShown(byEmail, R.id.email_register_btn, app.getString(R.string.email_register));
    }

    /** J2, J3: the security step offers a PIN or skipping it; creating one opens the PIN screen in create mode. */
    @Test
    public void securityAndPinScreensOpen() {
        SecurityActivity security = open(SecurityActivity.class, new Intent());
        assertShown(security, R.id.security_skip_btn, app.getString(R.string.security_skip));
        assertShown(security, R.id.security_create_pin_btn, app.getString(R.string.create_passcode));
        security.findViewById(R.id.security_create_pin_btn).performClick();
        ShadowActivity.IntentForResult create = shadowOf(security).getNextStartedActivityForResult();
        assertEquals(3013, create.requestCode);

        // Opening PinActivity with the intent the create button started gives create mode, while
        // the plain Intent below gives entry mode.
        PinActivity createPin = open(PinActivity.class, create.intent);
        assertShown(createPin, R.id.pin_header, app.getString(R.string.passcode_policy) + "\n\n" + app.getString(R.string.create_pin_label));
        PinEntryLayout entry = createPin.findViewById(R.id.pin_entry_layout);
        assertTrue(entry.isShown());
        // Masking with TYPE_MASK_CLASS compares only the class bits, so variation flags such as a
        // password variation don't affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, entry.pinInput.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(4, entry.slotRow.getChildCount());
        // INVISIBLE rather than GONE: the error line is hidden but keeps its space in the layout.
        assertEquals(View.INVISIBLE, createPin.findViewById(R.id.pin_error).getVisibility());

        PinActivity plain = open(PinActivity.class, new Intent());
        assertShown(plain, R.id.pin_header, app.getString(R.string.passcode_text));
        assertShown(plain, R.id.pin_span, app.getString(R.string.Forgot_Passcode));
        assertTrue(((PinEntryLayout) plain.findViewById(R.id.pin_entry_layout)).pinInput.isShown());
        // Tapping the forgot link opens an alert dialog, whose message is read through
        // ShadowAlertDialog.
        plain.findViewById(R.id.pin_span).performClick();
        assertEquals(app.getString(R.string.forgot_passcode_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** J3: a mandatory PIN policy leaves no skip; a policy of none offers no PIN. */
    @Test
    public void securityFollowsPinPolicy() {
        // Only the first argument differs between the two cases: 1 must give a mandatory PIN and 2
        // no PIN.
        app.preferences.setUserCustomisation("1", null, null, null, null); // as a match answer sets it
        // Each SecurityActivity is opened after its policy is set, so the screen sees that policy
        // when it is created.
        SecurityActivity mandatory = open(SecurityActivity.class, new Intent());
        assertEquals(View.GONE, mandatory.findViewById(R.id.security_skip_btn).getVisibility());
        assertTrue(mandatory.findViewById(R.id.security_create_pin_btn).isShown());

        app.preferences.setUserCustomisation("2", null, null, null, null);
        SecurityActivity none = open(SecurityActivity.class, new Intent());
        assertEquals(View.GONE, none.findViewById(R.id.security_create_pin_btn).getVisibility());
        assertTrue(none.findViewById(R.id.security_skip_btn).isShown());
    }
}
