package com.sylerel.gamma.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma_telstra.R;

/**
 * Launcher. A first run goes to the terms screen and on into registration; a registered app goes
 * to the main screen, which runs the PIN gate. The idle timer treats this screen as locked.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Registered once an account name is stored and the key pair was saved at registration.
     */
    private boolean isRegistered() {
        return pinSettings.username != null && pinSettings.username.length() >= 3
                && Database.getKeyDao(this).loadKeyRecord().encryptedPrivateKey != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Intent intent;
        if (isRegistered()) {
            intent = new Intent(this, MainActivity.class);
            // An existing main screen is brought back instead of a second one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, TermsConditionActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
