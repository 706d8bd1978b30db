/*
 * Drives device broadcasts and location fixes into the app under Robolectric with a paused looper.
 * It checks what comes out: which activity is started or service stopped, the position stored on
 * the application, and whether LocationPolicy returns a GeolocationExtension for a roster contact.
 * setUp gives each test the application and its shadow. The waits call StandInServer.await with a
 * condition that never holds, using it only to let time pass.
 */
package com.sylerel.gamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.view.activity.MainActivity;
import com.sylerel.gamma.view.activity.SplashActivity;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma.xmpp.chat.LocationPolicy;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;

/** What the device hands the app: boot and shutdown (J15), location fixes (J16). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceEventsTest {
    private GammaApplication app;
    private ShadowApplication shadow;

    @Before
    public void setUp() {
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        shadow = shadowOf(app);
    }

    private void broadcast(String action) throws InterruptedException {
        app.sendBroadcast(new Intent(action));
        // The condition never holds, so await only gives the receivers time to run before the
        // caller checks what they started.
        StandInServer.await(() -> false, 200);
    }

    /** J15: boot starts the app only when start-on-boot is set; shutdown stops the service. */
    @Test
    public void bootStartsAppWhenEnabledAndShutdownStopsService() throws Exception {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // With start-on-boot unset, boot must start no activity.
        assertNull(shadow.getNextStartedActivity());

        // commit writes the preference synchronously, so it is in place before the second boot
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connstartup", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // A broadcast receiver has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        broadcast(Intent.ACTION_SHUTDOWN);
        assertEquals(XMPPService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    }

    /** J16: the main screen asks the location stand-in, which hands on the device's first fix. */
    @Test
    public void mainScreenGetsFixFromLocationManager() throws Exception {
        // Both location permissions are granted up front, before MainActivity is created.
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Sets up XMPPService and registers its binder, so MainActivity's bind finds the service.
        Host.bindService();
        Robolectric.buildActivity(MainActivity.class).setup();
        StandInServer.await(() -> false, 300);
        // No fix has been simulated yet, so the app must not hold a position after setup.
        assertNull(app.lastLocation);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // After simulateLocation, the wait polls for up to 5000 ms until the app stores the fix.
        assertTrue("no fix", StandInServer.await(() -> app.lastLocation != null, 5000));
        assertEquals(-33.87, app.lastLocation.getLatitude(), 1e-9);
    }

    /** J16 rule: the position goes out only in debug mode and to contacts whose sharing allows it. */
    @Test
    public void locationSharingIsGated() {
        ContentValues row = new ContentValues();
        row.put("jid", "61433333333@localhost");
        row.put("alias", "peer");
        row.put("show_roster", 1);
        // This contact starts with geolocation 2; the later update to 1 is what must stop sharing.
        row.put("geolocation", 2);
        row.put("geolocation_allowed", 0);
        Database.getRosterStore(app).database.insert("roster", null, row);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        // The position is set on the application directly, without going through the location
        // manager.
        app.lastLocation = fix;

        // Debug mode is still off, so nothing is shared despite the roster row.
        assertNull(LocationPolicy.findSharedLocation(app, "61433333333@localhost", "p1", 1));
        app.debugMode = true;
        GeolocationExtension shared = LocationPolicy.findSharedLocation(app, "61433333333@localhost", "p1", 1);
        assertNotNull(shared);
        // Coordinates come out as decimal strings of the doubles, so latitude 1.5 becomes "1.5".
        assertEquals("1.5", shared.latitude);
        assertEquals("2.5", shared.longitude);
        // toXML(null) runs ReceiptExtension's serializer; the geolocation namespace in the output
        // shows a location element rather than a plain receipt.
        assertTrue(shared.toXML(null).toString().contains("http://sylerel.com/xmpp/geolocation"));

        row.put("geolocation", 1);
        // The row is written back by jid with geolocation now 1; debug mode is still on, so only
        // this column change must make sharing refused.
        Database.getRosterStore(app).database.update("roster", row, "jid = ?", new String[]{"61433333333@localhost"});
        assertNull(LocationPolicy.findSharedLocation(app, "61433333333@localhost", "p1", 1));
    }
}
