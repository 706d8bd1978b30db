package com.sylerel.gamma.lib.chipsInput.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds the activity behind a (possibly wrapped) context
 */
public final class ActivityResolver {

    private ActivityResolver() {
    }

    /**
     * Unwraps the context until an Activity is found; null when there is none.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
