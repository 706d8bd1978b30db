/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.location;

import android.app.Activity;

/** Location services: the API, the settings client, the fused location client and the settings check. */
public final class LocationServices {
    public static final com.google.android.gms.common.api.Api API = new com.google.android.gms.common.api.Api();
    public static final SettingsApi SettingsApi = new SettingsApi();

    public static com.google.android.gms.common.api.GoogleApi getSettingsClient(Activity activity) {
        return new com.google.android.gms.common.api.GoogleApi(new com.google.android.gms.common.api.GoogleApiClient.Builder(activity).build());
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
