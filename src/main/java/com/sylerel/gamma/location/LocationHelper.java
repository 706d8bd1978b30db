/*
 * Decides whether location may be shared or received, and builds a geolocation packet from the
 * application's last known position. Both checks apply the same rule and succeed only in debug
 * mode.
 */
package com.sylerel.gamma.location;

import android.content.Context;
import android.location.Location;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;

public final class LocationHelper {

    public static boolean canShareLocation(Context context, int status, int showMode) {
        GammaApplication application = GammaApplication.getInstance(context);
        if (application.debugMode) {
            // Example: status 2 gives true for any showMode. Status 1 needs showMode 1, so status
            // 1 with showMode 0 gives false.
            if (status == 2 || (status == 1 && showMode == 1)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canReceiveLocation(Context context, int status, int showMode) {
        GammaApplication application = GammaApplication.getInstance(context);
        if (application.debugMode) {
            if (status == 2 || (status == 1 && showMode == 1)) {
                return true;
            }
        }
        return false;
    }

    public static GeolocationExtension createLocationPacket(Context context, String packetId, int status) {
        GammaApplication application = GammaApplication.getInstance(context);
        // Returns null until the application holds a location, so callers must check the result
        // before sending.
        Location location = application.lastLocation;
        if (location != null) {
            // Coordinates go into the packet as decimal strings produced by
            // String.valueOf(double).
            String longitude = String.valueOf(location.getLongitude());
            String latitude = String.valueOf(location.getLatitude());
            return new GeolocationExtension(packetId, status, longitude, latitude);
        }
        return null;
    }
}
