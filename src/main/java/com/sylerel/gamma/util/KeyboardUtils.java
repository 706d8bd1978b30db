/*
 * Two static view helpers. One asks the window's input method manager to hide the soft keyboard
 * for the view's window token. The other animates the view's alpha to zero over 150 ms and
 * attaches a listener for the end of the fade.
 */
package com.sylerel.gamma.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    public static void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fades the view out; VisibilityAnimatorListener sets it GONE at the end.
     */
    public static void hideView(View view) {
        int shortAnimTime = 150;
        ViewCompat.animate(view).alpha(0f).setDuration(shortAnimTime).setListener(new VisibilityAnimatorListener());
    }
}
