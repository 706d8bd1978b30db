/*
 * Inflates the terms layout, makes the terms text scrollable and gives the continue button a
 * TermsContinueClickListener built with this activity.
 */
package com.sylerel.gamma.view.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma_telstra.R;

/**
 * First screen of a first run: the terms, and a button that leads on to registration.
 */
public class TermsConditionActivity extends BaseActivity {

    private TextView termsText;
    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_condition);
        setupToolbar(false);
        termsText = findViewById(R.id.terms_text);
        continueButton = findViewById(R.id.terms_continue_btn);
        // ScrollingMovementMethod lets the TextView scroll its own text when the terms are longer
        // than the view.
        termsText.setMovementMethod(new ScrollingMovementMethod());
        // The button uses the app's default typeface, set in code over whatever the layout gives
        // it.
        continueButton.setTypeface(app.getDefaultTypeface());
        continueButton.setOnClickListener(new TermsContinueClickListener(this));
    }
}
