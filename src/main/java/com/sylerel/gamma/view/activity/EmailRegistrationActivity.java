/*
 * Collects a registration key from a single text field and starts registration for it. The
 * Register button runs a chain of checks: an empty field shows a no-key alert, a missing network
 * shows a no-network alert, and otherwise a non-cancellable progress dialog opens, the key is
 * stored on the shared application object as accountJid, and an EmailRegistrationTask is posted to
 * the main thread half a second later. showRegistrationError gives callers a way to report a
 * failure, and confirming that dialog closes the activity.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma_telstra.R;

public class EmailRegistrationActivity extends BaseActivity {

    public static int requestCode = 3008;

    private TextView titleText;
    private TextView keyInputText;
    private Button registerButton;

    private void onErrorDialogOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onRegisterClicked(View view) {
        // Checks run in order and each failing one returns after its alert, so registration starts
        // only with a non-empty key and a default network.
        if (this.keyInputText.getText().length() > 0) {
            // getActiveNetworkInfo returns null when there is no default network, and that null
            // test is the only connectivity check made here.
            if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).
                    getActiveNetworkInfo() != null) {
                final AlertDialog regDialog = new AlertDialog.Builder(this).create();
                regDialog.setTitle(getString(R.string.register_title));
                regDialog.setMessage(getString(R.string.register_init));
                // Non-cancellable, so Back cannot dismiss it while registration runs; this same
                // dialog object is handed to EmailRegistrationTask.
                regDialog.setCancelable(false);
                regDialog.show();
                // Stored before the task is posted, so the key is already in place when the task
                // runs.
                this.app.accountJid = this.keyInputText.getText().toString();
                // The task runs on the UI thread 500 ms after the progress dialog is shown, not
                // immediately.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new EmailRegistrationTask(this, regDialog),
                        500
                );
                // Without this return, the no-network alert below would also open.
                return;
            }
            new AlertDialog.Builder(this).setMessage(
                    getResources().getString(R.string.register_email_no_network))
                    .setCancelable(true)
                    .setPositiveButton("OK", (dialogInterface, i) -> EmailRegistrationActivity.dismissNoNetworkDialog(dialogInterface, i))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        new AlertDialog.Builder(this).setMessage(
                getResources().getString(R.string.register_email_no_key))
                .setCancelable(true)
                .setPositiveButton("OK", (dialogInterface, i) -> EmailRegistrationActivity.dismissNoKeyDialog(dialogInterface, i))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Shows a registration error; confirming it closes the activity.
    static void showRegistrationError(EmailRegistrationActivity activity, String message) {
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.registration_error_title)).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.Ok, (dialogInterface, i) -> activity.onErrorDialogOk(dialogInterface, i))
                .show();
    }

    private static void dismissNoKeyDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void dismissNoNetworkDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_registration);
        this.keyInputText = (TextView) findViewById(R.id.email_registration_key);
        this.registerButton = (Button) findViewById(R.id.email_register_btn);
        this.titleText = (TextView) findViewById(R.id.email_registration_title);
        // The button and the title both take the app-wide default typeface.
        this.registerButton.setTypeface(this.app.getDefaultTypeface());
        this.titleText.setTypeface(this.app.getDefaultTypeface());
        setupToolbar(true);
        this.registerButton.setOnClickListener(view -> {
            EmailRegistrationActivity.this.onRegisterClicked(view);
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter only hides the keyboard and is consumed rather than passed to super.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                // getCurrentFocus() is null when no view has focus, and the catch keeps that from
                // crashing.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event still goes to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
