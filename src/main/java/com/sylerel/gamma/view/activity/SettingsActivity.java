/*
 * Shows the preference screen and keeps it in step with the passcode policy while open. In
 * onCreate one SettingsReceiver is registered for the policy-update and exit broadcasts, and
 * onDestroy unregisters it. reloadPinPolicy compares the current PIN state with the policy and
 * raises at most one blocking dialog, whose Ok button hands the current password to
 * SettingsPinDialogListener. A PIN returned for request 3013 is passed to
 * MessageHelper.unlockWithPin.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.view.customview.AppCompatPreferenceActivity;
import com.sylerel.gamma_telstra.R;

/**
 * Preference screen over the app's default preferences. Not a BaseActivity, so it handles the
 * PIN policy and exit broadcasts itself through SettingsReceiver.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Shares the value 3013 with SecurityActivity's create-PIN request code.
     */
    static final int ACTIVITY_REQUEST_CREATE_PIN = 3013;

    GammaApplication app;
    Settings2 settings;
    private AlertDialog policyDialog;
    private BroadcastReceiver receiver;

    /**
     * Same checks as the base activities' policy receiver: a PIN the policy forbids is removed, a
     * missing mandatory PIN is created, and a PIN that fails the validation pattern is changed.
     * SettingsPinDialogListener acts once the dialog is confirmed.
     */
    final void reloadPinPolicy() {
        // keyManager.passwordChars must be non-null here, or the String constructor throws.
        String password = new String(app.keyManager.passwordChars);
        String message = null;
        // Policy 2 forbids a PIN and 1 requires one; the first matching check wins, so an enabled
        // PIN under policy 2 gets the none message without a strength test.
        if (settings.pinEnabled && settings.pinPolicy == 2) {
            message = getString(R.string.passcode_policy_none);
        } else if (!settings.pinEnabled && settings.pinPolicy == 1) {
            message = getString(R.string.passcode_policy_mandatory);
        } else if (settings.pinEnabled && !MessageHelper.matchesPattern(password, settings.passwordRegex)) {
            message = getString(R.string.passcode_policy_strength);
        }
        if (message == null) {
            return;
        }
        // A repeat call replaces a showing dialog rather than stacking a second one.
        if (policyDialog != null && policyDialog.isShowing()) {
            policyDialog.dismiss();
        }
        policyDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.passcode_policy_changed))
                .setMessage(message)
                .setPositiveButton(getString(R.string.Ok), new SettingsPinDialogListener(this, password))
                .setCancelable(false)
                .create();
        // With setCancelable(false) this leaves Ok as the only way to close the dialog.
        policyDialog.setCanceledOnTouchOutside(false);
        // The dialog stays in the field even when not shown, so the isShowing check in onDestroy
        // still works.
        if (!isFinishing()) {
            policyDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the receiver is registered below; reloadPinPolicy reads both fields.
        app = GammaApplication.getInstance(this);
        settings = GammaApplication.getPreferences(this);
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Settings2 reloads its fields whenever one of these preferences changes.
        addPreferencesFromResource(R.xml.preferences);
        // One receiver covers both actions through two registrations, so the single unregister in
        // onDestroy removes both.
        receiver = new SettingsReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_update_pin_policy"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_exit_app"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (policyDialog != null && policyDialog.isShowing()) {
            policyDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled PIN screen or a missing result does nothing here.
        if (requestCode == ACTIVITY_REQUEST_CREATE_PIN && resultCode == RESULT_OK && data != null) {
            MessageHelper.unlockWithPin(this, data.getCharArrayExtra("pin"), getString(R.string.creating_your_pin), true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the screen directly rather than going through onBackPressed.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
