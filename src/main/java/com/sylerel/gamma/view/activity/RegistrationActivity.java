/*
 * Drives SMS registration from this screen: a tap on the register button first checks for an
 * active network, then shows a non-cancellable progress dialog and hands off to
 * RegistrationHelper, whose callback is posted back to the UI thread. A successful SMS match and a
 * RESULT_OK from email registration both lead to the same security screen. The progress dialog
 * field is shared by the click handler, the result handler and onDestroy, and each dismisses it
 * only while it is showing.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.util.RegistrationHelper;
import com.sylerel.gamma_telstra.R;

/**
 * Registration by SMS key: the helper asks the server for a destination, sends the key by SMS
 * and polls for the match. The link below the button leads to registration with an email key.
 * A match leads on to the security screen.
 */
public class RegistrationActivity extends BaseActivity {

    private Button registerButton;
    private TextView emailLinkText;
    private AlertDialog progressDialog;

    /**
     * Opens email registration; a matched key comes back as RESULT_OK.
     */
    final void openEmailRegistration() {
        startActivityForResult(new Intent(this, EmailRegistrationActivity.class), EmailRegistrationActivity.requestCode);
    }

    private void openSecurity() {
        // Started without finishing this screen, so going back from the security screen returns
        // here.
        startActivity(new Intent(this, SecurityActivity.class));
    }

    private void onRegisterClicked(View view) {
        // getActiveNetworkInfo() is null when no network is active.
        if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.register_email_no_network))
                    .setCancelable(true)
                    .setPositiveButton(R.string.Ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        // With no buttons and no cancel, only onRegistrationResult or onDestroy removes this
        // dialog.
        progressDialog = new AlertDialog.Builder(this).create();
        progressDialog.setTitle(getString(R.string.register_title));
        progressDialog.setMessage(getString(R.string.register_init));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The helper's callback may run off the main thread, so dialogs and navigation are done
        // inside runOnUiThread.
        new RegistrationHelper(this, (success, error) -> runOnUiThread(() -> onRegistrationResult(success, error)))
                .startRegistration();
    }

    /**
     * A failure without an error text is the user cancelling the short-code dialog: nothing is
     * shown then.
     */
    private void onRegistrationResult(boolean success, String error) {
        // Dismissed first so the error dialog or the next screen is not hidden behind it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (success) {
            openSecurity();
        } else if (error != null && !isFinishing()) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.registration_error_title))
                    .setMessage(error)
                    .setCancelable(true)
                    .setPositiveButton(R.string.Ok, null)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled email flow or any other request code does nothing here.
        if (requestCode == EmailRegistrationActivity.requestCode && resultCode == RESULT_OK) {
            openSecurity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setupToolbar(true);
        registerButton = findViewById(R.id.register_btn);
        emailLinkText = findViewById(R.id.register_email_link);
        registerButton.setTypeface(app.getDefaultTypeface());
        emailLinkText.setTypeface(app.getDefaultTypeface());
        SpannableString link = new SpannableString(getString(R.string.register_by_email));
        // The span runs from 0 to the label's length, so a tap anywhere on the text reaches
        // RegistrationLinkSpan.
        link.setSpan(new RegistrationLinkSpan(this, this), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailLinkText.setText(link);
        // Without LinkMovementMethod the TextView would not pass taps to the clickable span.
        emailLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        registerButton.setOnClickListener(this::onRegisterClicked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Dismissed before teardown so the dialog window is not leaked if registration is still
        // running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
