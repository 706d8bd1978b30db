/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.location;

import android.location.Location;

/** Location listener. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
