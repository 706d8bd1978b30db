/*
 * Makes a span of registration text clickable, opening email registration and drawing it in the
 * primary color without underline.
 */
package com.sylerel.gamma.view.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.sylerel.gamma_telstra.R;

final class RegistrationLinkSpan extends ClickableSpan {
    final RegistrationActivity activity;
    final Context context;

    RegistrationLinkSpan(RegistrationActivity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        activity.openEmailRegistration();
    }

    /**
     * super runs first because it sets the default link color and underline; the two calls after
     * it override both of these.
     */
    @Override
    public void updateDrawState(TextPaint drawState) {
        super.updateDrawState(drawState);
        drawState.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        drawState.setUnderlineText(false);
    }
}
