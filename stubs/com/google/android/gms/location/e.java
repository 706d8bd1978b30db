/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.location;

import android.app.Activity;

/** Location services: the api a, settings client a(Activity), location client b(Activity), settings check d. */
public final class e {
    public static final com.google.android.gms.common.api.Api a = new com.google.android.gms.common.api.Api();
    public static final g d = new g();

    public static com.google.android.gms.common.api.GoogleApi a(Activity activity) {
        return new com.google.android.gms.common.api.GoogleApi(new com.google.android.gms.common.api.GoogleApiClient.Builder(activity).build());
    }

    public static b b(Activity activity) {
        return new b(activity);
    }
}
