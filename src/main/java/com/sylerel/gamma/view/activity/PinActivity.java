/*
 * Asks the user for a passcode and either checks it against the app's key manager or only hands it
 * back to the caller. Intent extras set the mode before the views are configured: a custom header
 * or span text, entry-only (showEnter), create, remove, whether Back may close the screen, and a
 * pin policy that blocks Back. A PinEntryListener is attached to the PinEntryLayout. onPinEntered
 * either resets the entry after a failed check or returns RESULT_OK with the pin under the key
 * "pin". While the screen is visible, the connection status notification shows a passcode-required
 * state, and onPause puts back the state read in onResume.
 */
package com.sylerel.gamma.view.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.view.customview.PinEntryLayout;
import com.sylerel.gamma_telstra.R;

public class PinActivity extends BaseActivity {
    /**
     * All keys are built from ChatActivity's class name rather than this class's, so senders must
     * use these constants, not string literals.
     */
    public static final String headerExtra = ChatActivity.class.getName() + ".header";
    public static final String showEnterExtra = ChatActivity.class.getName() + ".showenter";
    public static final String spanExtra = ChatActivity.class.getName() + ".span";
    public static final String removePinExtra = ChatActivity.class.getName() + ".removepin";
    public static final String createPinExtra = ChatActivity.class.getName() + ".createpin";
    public static final String backButtonAllowedExtra = ChatActivity.class.getName() + ".backbuttonallowed";
    public static final String pinPolicyExtra = ChatActivity.class.getName() + ".pinpolicy";
    private char maskChar = '•';
    private TextView headerText;
    private int headerResId = 0;
    private TextView spanText;
    private int spanResId = 0;
    boolean showEnter = false;
    boolean removePin = false;
    private boolean createPin = false;
    /**
     * Holds the entered pin. It starts empty and is emptied again after a failed check.
     */
    char[] pinChars = new char[0];
    private int failCount = 0;
    private Handler handler = new Handler();
    /**
     * Removed from the handler when Back closes the screen.
     */
    private Runnable pendingRunnable = null;
    private boolean pinPolicyActive = false;
    private boolean backButtonAllowed = true;
    /**
     * Connection state to show again in onPause. It stays OFFLINE if no connection existed when
     * onResume ran.
     */
    private ConnectionState accountState = ConnectionState.OFFLINE;

    PinEntryLayout entryLayout;
    TextView errorText;

    /**
     * Shared by both places that make the span text clickable. It only opens an informational
     * dialog with no buttons.
     */
    private View.OnClickListener clickListener = view -> PinActivity.this.onForgotPasscodeClicked(view);

    private void onForgotPasscodeClicked(View view) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.forgot_passcode_text))
                .setTitle(getString(R.string.Forgot_Passcode))
                .setCancelable(true)
                .show();
    }

    // Handles an entered pin: checks it unless only entry was requested, then returns the result.
    static void onPinEntered(PinActivity activity) {
        // With showEnter set, or when a new pin is created, the pin is not checked here. It is
        // only returned to the caller.
        if (!activity.showEnter && !activity.createPin) {
            // The passphrase is applied first, and the key manager's isReady is read afterwards as
            // the outcome: a key manager that is not ready is treated as a failed entry.
            activity.app.setPassphrase(activity.pinChars);
            if (!activity.app.keyManager.isReady()) {
                activity.errorText.setText(activity.getString(R.string.PinDialog_Error));
                activity.errorText.setVisibility(View.VISIBLE);
                // Clearing pinChars, the layout's pin text and its input returns the entry to
                // empty so the user can retry.
                activity.pinChars = new char[0];
                PinEntryLayout layout = activity.entryLayout;
                layout.pin = "";
                layout.pinInput.setText("");
                layout.slotRow.removeAllViews();
                // Slots are rebuilt after removeAllViews, since otherwise the row would be left
                // empty.
                layout.initSlots();
                return;
            }
        }
        PinEntryLayout layout = activity.entryLayout;
        ((InputMethodManager) layout.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(layout.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Remove mode returns RESULT_OK with an empty intent and leaves through onBackPressed.
        // That method finishes only when no pin policy is active and Back is allowed.
        if (activity.removePin) {
            activity.setResult(RESULT_OK, new Intent());
            activity.onBackPressed();
            return;
        }
        Bundle bundle = new Bundle();
        // ProfileActivity reads the pin back with getCharArrayExtra("pin"), so this key must stay
        // the same.
        bundle.putCharArray("pin", activity.pinChars);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtras(bundle);
        activity.setResult(RESULT_OK, intent);
        // Cleared before onPinAccepted so the app no longer sees the pin screen as active;
        // onResume sets it true again.
        activity.app.pinScreenActive = false;
        activity.app.onPinAccepted(activity);
        activity.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while a pin policy is active or when the caller disallowed it.
        // Otherwise any pending runnable is dropped before the screen finishes.
        if (!this.pinPolicyActive && this.backButtonAllowed) {
            this.handler.removeCallbacks(this.pendingRunnable);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        app.onPinScreenCreated();
        setupToolbar(true);
        Intent intent = getIntent();
        // Each extra is read only when present, so missing ones keep the field defaults: 0, false,
        // and back allowed.
        if (intent.hasExtra(headerExtra)) {
            this.headerResId = intent.getExtras().getInt(headerExtra);
        }
        if (intent.hasExtra(spanExtra)) {
            this.spanResId = intent.getExtras().getInt(spanExtra);
        }
        if (intent.hasExtra(showEnterExtra)) {
            this.showEnter = intent.getExtras().getBoolean(showEnterExtra);
        }
        if (intent.hasExtra(removePinExtra)) {
            this.removePin = intent.getExtras().getBoolean(removePinExtra);
        }
        if (intent.hasExtra(createPinExtra)) {
            this.createPin = intent.getExtras().getBoolean(createPinExtra);
        }
        if (intent.hasExtra(backButtonAllowedExtra)) {
            this.backButtonAllowed = intent.getExtras().getBoolean(backButtonAllowedExtra);
        }
        if (intent.hasExtra(pinPolicyExtra)) {
            // Only the presence of this extra matters; its value is never read.
            this.pinPolicyActive = true;
        }
        this.errorText = (TextView) findViewById(R.id.pin_error);
        this.headerText = (TextView) findViewById(R.id.pin_header);
        this.entryLayout = (PinEntryLayout) findViewById(R.id.pin_entry_layout);
        this.spanText = (TextView) findViewById(R.id.pin_span);
        this.failCount = 0;
        this.errorText.setVisibility(View.INVISIBLE);
        // Without a header resource, the default passcode prompt is shown and the span becomes a
        // Forgot Passcode link.
        if (this.headerResId > 0) {
            this.headerText.setVisibility(View.VISIBLE);
            this.headerText.setText(this.headerResId);
        } else {
            this.spanText.setText(R.string.Forgot_Passcode);
            this.spanText.setVisibility(View.VISIBLE);
            this.headerText.setText(R.string.passcode_text);
            this.spanText.setOnClickListener(this.clickListener);
        }
        // A span resource replaces the span text in either case and gets the same click listener.
        if (this.spanResId > 0) {
            this.spanText.setVisibility(View.VISIBLE);
            this.spanText.setText(this.spanResId);
            this.spanText.setOnClickListener(this.clickListener);
        }
        // This runs after the header choice, so in create mode the policy text and create label
        // replace any custom header.
        if (this.createPin) {
            this.headerText.setText(getString(R.string.passcode_policy) + "\n\n" + getString(R.string.create_pin_label));
        }
        // The listener is attached last, once all views and mode flags are set.
        this.entryLayout.listener = new PinEntryListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Restores the status captured in onResume, or OFFLINE, in place of the passcode-required
        // state.
        NotificationHelper.showConnectionStatus(this, this.accountState);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.app.pinScreenActive = true;
        // The client exists only once the service has started.
        if (this.app.xmppConnection != null) {
            this.accountState = this.app.xmppConnection.connectionState;
        }
        // This state is shown only while this screen is in front.
        NotificationHelper.showConnectionStatus(this, ConnectionState.PASSCODE_REQUIRED);
    }
}
