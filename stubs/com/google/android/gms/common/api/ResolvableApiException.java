/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/** A failed call the user can resolve: a(Activity) starts the resolution. */
public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }

    public void a(Activity activity) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(status.getResolution().getIntentSender(), getStatusCode(), null, 0, 0, 0);
    }
}
