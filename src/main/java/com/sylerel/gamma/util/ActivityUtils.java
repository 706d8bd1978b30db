package com.sylerel.gamma.util;

import android.content.Context;

import com.sylerel.gamma.GammaApplication;

public final class ActivityUtils {

    /**
     * Class name of the activity resumed last, as recorded by the application's lifecycle
     * tracker; an empty string before any activity was resumed.
     */
    public static String getTopActivityName(Context context) {
        String name = GammaApplication.getInstance(context).topActivityName;
        return name != null ? name : "";
    }
}
