/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The location requests a settings check is made for. */
public final class LocationSettingsRequest {
    /** Builder: requests a, always show b, needs BLE c. */
    public static final class Builder {
        public final ArrayList<LocationRequest> a = new ArrayList<>();
        public boolean b;
        public boolean c;
    }

    public final List<LocationRequest> a;
    public final boolean b;
    public final boolean c;

    public LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow, boolean needBle, Object unused) {
        this.a = Collections.unmodifiableList(new ArrayList<>(requests));
        this.b = alwaysShow;
        this.c = needBle;
    }
}
