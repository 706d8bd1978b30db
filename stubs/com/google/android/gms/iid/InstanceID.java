/* Stand-in for Google Play services instance ids (a host service, not to be had here): tokens are minted on the device from a key pair kept per instance in SharedPreferences; nothing is sent anywhere. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's instance id: store b, token source c, app version d, context e, subtype f. */
public class InstanceID {
    /** Seconds a token stays fresh (one week). */
    public static long a = 7L * 24 * 60 * 60;
    public static k b;
    public static i c;
    public static String d;
    private static InstanceID instance;

    public final Context e;
    public final String f;

    private InstanceID(Context context, String subtype) {
        this.e = context;
        this.f = subtype;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            b = new k(app);
            c = new i(app);
            d = appVersion(app);
            instance = new InstanceID(app, "");
        }
        return instance;
    }

    private static String appVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
