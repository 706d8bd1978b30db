package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.util.RegistrationHelper;
import com.sylerel.gamma_telstra.R;

/**
 * Last registration step: the user creates a PIN or skips it and keeps the default passcode.
 * Either one encrypts the new key pair, whose public key is then posted to the server.
 */
public class SecurityActivity extends BaseActivity {

    private static final int ACTIVITY_REQUEST_CREATE_PIN = 3013;

    private Button createPinButton;
    private Button skipButton;
    private AlertDialog progressDialog;

    final void launchPinCreation() {
        Intent pinIntent = new Intent(this, PinActivity.class);
        pinIntent.putExtra(PinActivity.createPinExtra, true);
        startActivityForResult(pinIntent, ACTIVITY_REQUEST_CREATE_PIN);
    }

    final void skipPasscode() {
        submitPin("PASSCODE_PLACEHOLDER".toCharArray(), false);
    }

    /**
     * Key generation runs off the main thread; the result comes back through the helper's
     * callback, from either thread.
     */
    private void submitPin(final char[] pin, final boolean pinEnabled) {
        progressDialog = new AlertDialog.Builder(this).create();
        progressDialog.setTitle(getString(R.string.register_title));
        progressDialog.setMessage(getString(R.string.register_init));
        progressDialog.setCancelable(false);
        progressDialog.show();
        final RegistrationHelper helper = new RegistrationHelper(this,
                (success, error) -> runOnUiThread(() -> onSubmitResult(pin, pinEnabled, success, error)));
        new Thread(() -> helper.submitPin(pin)).start();
    }

    /**
     * On success the account domain from the match is stored (the msisdn already is), the key
     * store is unlocked with the chosen passcode and the main screen replaces the registration
     * screens.
     */
    private void onSubmitResult(char[] pin, boolean pinEnabled, boolean success, String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!success) {
            if (!isFinishing()) {
                new AlertDialog.Builder(this).setTitle(getString(R.string.registration_error_title))
                        .setMessage(error != null ? error : getString(R.string.registererror_matchdown))
                        .setCancelable(true)
                        .setPositiveButton(R.string.Ok, null)
                        .show();
            }
            return;
        }
        if (app.host != null) {
            pinSettings.sharedPreferences.edit().putString("domain", app.host).apply();
        }
        pinSettings.setPinLockEnabled(pinEnabled);
        app.setPassphrase(pin);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * This screen's PIN request is its own: BaseActivity's handler for 3013 (re-encrypting existing
     * keys) is not run for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ACTIVITY_REQUEST_CREATE_PIN) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null && data.hasExtra("pin")) {
            submitPin(data.getCharArrayExtra("pin"), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        setupToolbar(false);
        createPinButton = findViewById(R.id.security_create_pin_btn);
        skipButton = findViewById(R.id.security_skip_btn);
        createPinButton.setTypeface(app.getDefaultTypeface());
        skipButton.setTypeface(app.getDefaultTypeface());
        // A mandatory passcode policy (1) offers no skip; a policy of none (2) offers no PIN.
        if (pinSettings.pinPolicy == 1) {
            skipButton.setVisibility(View.GONE);
        } else if (pinSettings.pinPolicy == 2) {
            createPinButton.setVisibility(View.GONE);
        }
        createPinButton.setOnClickListener(new SecurityCreatePinClickListener(this));
        skipButton.setOnClickListener(new SecuritySkipClickListener(this));
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
