/* Stand-in for Google Play services (a host service, not to be had here): the location client, handing on to android.location.LocationManager for real fixes. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

/** Fused location client. */
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The last location: the newest last known fix of the enabled GPS/network providers; when there
     * is none, the first fix that arrives from them (requestLocationUpdates on the main looper).
     * With no provider enabled the task succeeds with null; a missing permission fails it.
     */
    public Task<Location> getLastLocation() {
        final Task<Location> task = new Task<>();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            task.setResult(null);
            return task;
        }
        FirstFix listener = new FirstFix(manager, task);
        try {
            Location best = null;
            boolean anyEnabled = false;
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    anyEnabled = true;
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
            if (best != null || !anyEnabled) {
                task.setResult(best);
                return task;
            }
            for (String provider : PROVIDERS) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            listener.finish(null, e);
        }
        return task;
    }

    /** Completes the task with the first fix, then stops listening. */
    private static final class FirstFix implements android.location.LocationListener {
        private final LocationManager manager;
        private final Task<Location> task;
        private boolean done;

        FirstFix(LocationManager manager, Task<Location> task) {
            this.manager = manager;
            this.task = task;
        }

        synchronized void finish(Location location, Exception failure) {
            manager.removeUpdates(this);
            if (done) {
                return;
            }
            done = true;
            if (failure != null) {
                task.setException(failure);
            } else {
                task.setResult(location);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location, null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
