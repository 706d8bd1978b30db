package com.sylerel.gamma.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {

    /**
     * The app's versionCode from its package info, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
