/*
 * Base screen that ties each subclass to the shared application object, the idle and background
 * PIN lock, a common toolbar and PIN policy broadcasts. onCreate caches the application, its
 * preferences and key manager. onResume restarts the idle timer, may open the PIN screen, and
 * registers a PinPolicyReceiver that onPause removes. That receiver's dialogs call back into
 * onPolicyDialogOk or onLockedDialogOk, and a PIN created there returns through onActivityResult
 * under request code 3013.
 */
package com.sylerel.gamma.base;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.view.activity.PinActivity;
import com.sylerel.gamma_telstra.R;

/**
 * Base activity handling PIN policy changes, the PIN timeout and the toolbar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Policy dialog built by PinPolicyReceiver, kept here so that a newer policy broadcast can
     * dismiss the one still showing.
     */
    AlertDialog passcodeDialog;
    public Settings2 pinSettings;
    public KeyManager keyManager;
    public GammaApplication app;
    protected Toolbar toolbar;

    /**
     * Created on the first onResume and reused afterwards, so onPause and onResume always
     * unregister and register the same instance.
     */
    private BroadcastReceiver pinPolicyReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = GammaApplication.getInstance(this);
        this.pinSettings = GammaApplication.getPreferences(this);
        this.keyManager = app.keyManager;

        setTheme(R.style.GammaLightTheme);
    }

    @Override
    public void onPause() {
        // Unregister your receiver
        if(pinPolicyReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pinPolicyReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Cancelling before starting leaves a single idle timer per resume instead of stacking
        // them.
        this.app.cancelIdleTimer();
        this.app.startIdleTimer(this);

        if (!app.idleLockDisabled) {
            // Lock delay in seconds is the smaller of the two timeouts when both are positive,
            // otherwise the background timeout alone, and -1 turns the check off. Example:
            // background 300 and idle 60 give 60, while background 0 and idle 60 leave -1.
            long timeout = -1;
            if ((app.preferences.backgroundPinTimeout > 0) && (app.preferences.idleTimeoutSeconds > 0)) {
                if (app.preferences.backgroundPinTimeout > app.preferences.idleTimeoutSeconds) {
                    timeout = app.preferences.idleTimeoutSeconds;
                } else {
                    timeout = app.preferences.backgroundPinTimeout;
                }
            } else if (app.preferences.backgroundPinTimeout > 0) {
                timeout = app.preferences.backgroundPinTimeout;
            }

            // A backgroundSince of -1 skips the check. With a timeout of 60 and the app
            // backgrounded 90 seconds ago, 90000 ms exceeds 60000 ms and the PIN screen opens.
            if ((app.backgroundSince != -1) && (app.preferences.pinEnabled == true) && (timeout > 0) && (System.currentTimeMillis() - app.backgroundSince > timeout * 1000L)) {
                GammaApplication.startPinActivity(this);
            }
        }
        super.onResume();

        // One receiver serves both actions, and the single unregister call in onPause removes it
        // from both filters.
        if(pinPolicyReceiver == null) {
            pinPolicyReceiver = new PinPolicyReceiver(this);
        }
        // Register your receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(pinPolicyReceiver,
                new IntentFilter("broadcast_update_pin_policy"));

        LocalBroadcastManager.getInstance(this).registerReceiver(pinPolicyReceiver,
                new IntentFilter("broadcast_exit_app"));

    }

    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the idle timer, so the lock counts from the last
        // interaction.
        this.app.cancelIdleTimer();
        this.app.startIdleTimer(this);
    }

    /**
     * Does nothing until setupToolbar has found the toolbar. It also installs the toolbar as the
     * support action bar.
     */
    public final void setToolbarIcon(int resource, boolean showIcon) {
        if (this.toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            titleView.setTypeface(this.app.getDefaultTypeface());

            ImageView image = (ImageView) toolbar.findViewById(R.id.toolbar_icon);
            image.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            image.setImageResource(resource);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Requires setupToolbar to have assigned toolbar first.
     */
    public final void setToolbarTitle(String title) {
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
    }

    /**
     * The icon shows only on screens without settings, which get the up arrow instead.
     * setToolbarIcon installs the action bar, which is why getSupportActionBar can be non-null
     * below.
     */
    public final void setupToolbar(boolean hasSettings) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarIcon(R.drawable.icon, !hasSettings);
        Drawable ic = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_setting);
        // set the overflow icon now, or keep it pending until the overflow button exists
        toolbar.setOverflowIcon(ic);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasSettings);
        }
    }

    /**
     * A username shorter than three characters leaves the preference and the service untouched.
     * Otherwise "connstartup" becomes true and the service starts only when the connection is
     * neither connected nor connecting.
     */
    public final void updateStartupConnectionPref() {
        if (this.pinSettings.username.length() < 3) return;
        // The client exists only once the service has been created.
        boolean isOnCall = (this.app.xmppConnection != null) && (this.app.xmppConnection.presenceManager != null) && (this.app.xmppConnection.isConnectedNow());
        boolean connecting = (this.app.xmppConnection != null) && (this.app.xmppConnection.presenceManager != null) &&
                (this.app.xmppConnection.connectionState == ConnectionState.CONNECTING);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", !(isOnCall || connecting)).apply();
        if (!(isOnCall || connecting)) {
            this.app.startService(this.app.serviceIntent);
        }
    }

    /**
     * The PIN created for the policy dialog (onPolicyDialogOk) re-encrypts the keys; screens that
     * start request 3013 themselves override this.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying a "pin" char array is used. The final true differs
        // from the false passed when a PIN is removed.
        if (requestCode == 3013 && resultCode == RESULT_OK && data != null && data.hasExtra("pin")) {
            MessageHelper.unlockWithPin(this, data.getCharArrayExtra("pin"), getString(R.string.creating_your_pin), true);
        }
    }

    void onLockedDialogOk(DialogInterface dialog, int which) {
        app.exitApp(BaseActivity.this);
    }

    /**
     * Repeats PinPolicyReceiver's three checks in the same order, using the password captured when
     * the dialog was built. Policy 2 with a PIN set removes it. Policy 1 without a PIN, or a PIN
     * that fails passwordRegex, opens the PIN screen in create mode with back disabled, and the
     * result returns through onActivityResult.
     */
    void onPolicyDialogOk(String password, DialogInterface dialog, int which) {
        if (pinSettings.pinEnabled && pinSettings.pinPolicy == 2) {
            //remove PIN
            char[] builtInPasscode = "PASSCODE_PLACEHOLDER".toCharArray();
            MessageHelper.unlockWithPin(BaseActivity.this, builtInPasscode, getString(R.string.removeing_your_pin), false);

        } else if (!pinSettings.pinEnabled && pinSettings.pinPolicy == 1) {
            //set PIN
            Intent intent = new Intent(BaseActivity.this, PinActivity.class);
            intent.putExtra(PinActivity.createPinExtra, true);
            intent.putExtra(PinActivity.backButtonAllowedExtra, false);
            startActivityForResult(intent, 3013);

        } else if (pinSettings.pinEnabled && !MessageHelper.matchesPattern(password, pinSettings.passwordRegex)) {
            //new PIN policy, require a new PIN
            Intent intent = new Intent(BaseActivity.this, PinActivity.class);
            intent.putExtra(PinActivity.createPinExtra, true);
            intent.putExtra(PinActivity.showEnterExtra, true);
            intent.putExtra(PinActivity.backButtonAllowedExtra, false);
            startActivityForResult(intent, 3013);
        }
    }

}
