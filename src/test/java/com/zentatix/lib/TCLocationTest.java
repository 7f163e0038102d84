/*
 * Checks that the analytics SDK reads the device position into TCState after the first page hit
 * when location permission is granted, that the first hit lacks the coordinates and later hits
 * carry them, that without permission no locator is built and a warning is logged, and that with
 * no location service the locator survives a trip to the background and back without a position.
 */
package com.zentatix.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import fr.allano.common.android.zentatix.TagCo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The position that the first hit asks TCState for, with and without the location permission, and
 * on a device without Play Services.
 */
public class TCLocationTest extends TCTestCase {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The base class does not start the collector, so each test here starts it before sending
        // hits.
        collector.start();
    }

    @Test
    public void withThePermissionTheDevicePositionGoesIntoTheHits() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(2.35);
        fix.setLatitude(48.85);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Feeds a fix to the shadow manager before the first hit, so a position is there when the
        // SDK asks.
        shadowOf(locationManager).simulateLocation(fix);

        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        idle();

        assertTrue(TCState.getInstance().isLocationAvailable());
        assertEquals(2.35, TCState.getInstance().getLongitude(), 1e-9);
        assertEquals(48.85, TCState.getInstance().getLatitude(), 1e-9);
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        idle();
        List<Map<String, String>> hits = collector.awaitHits(2, 10000);
        assertEquals(2, hits.size());
        // The first hit is built before the position arrives, so only the second carries it,
        // formatted as the plain decimal text of the coordinates.
        assertFalse(hits.get(0).containsKey("#TC_LONGITUDE#"));
        assertEquals("2.35", hits.get(1).get("#TC_LONGITUDE#"));
        assertEquals("48.85", hits.get(1).get("#TC_LATITUDE#"));

        // Later fixes come through the location updates.
        Location next = new Location(LocationManager.GPS_PROVIDER);
        next.setLongitude(-1.55);
        next.setLatitude(47.22);
        next.setTime(System.currentTimeMillis() + 1000);
        shadowOf(locationManager).simulateLocation(next);
        idle();
        // A later fix reaches TCState through the running updates, with no new hit needed.
        assertEquals(-1.55, TCState.getInstance().getLongitude(), 1e-9);
    }

    @Test
    public void withoutThePermissionNoPositionIsAsked() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        idle();

        // With permission denied no TCLocation is made, and the SDK's log tag records the request
        // to ask for it.
        assertNull(TCLocation.getInstance(app));
        assertFalse(TCState.getInstance().isLocationAvailable());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZentaTix")) {
            refused |= item.msg.startsWith("Please ask permission to use LOCATION");
        }
        assertTrue(refused);
        // The hit still goes, only without coordinates.
        List<Map<String, String>> hits = collector.awaitHits(1, 10000);
        assertEquals(1, hits.size());
        assertFalse(hits.get(0).containsKey("#TC_LONGITUDE#"));
    }

    @Test
    public void withoutPlayServicesTheAppGoesToTheBackgroundAndBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowContextImpl device = Shadow.extract(app.getBaseContext());
        // Removing the platform's location service leaves a device with no provider; a locator is
        // still made because the permission is granted.
        device.removeSystemService(Context.LOCATION_SERVICE);
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        idle();
        assertNotNull(TCLocation.getInstance(app));

        // Starting SDK, then Stopping SDK, then Starting SDK again.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Sends the screen through the background and back; even after the restart TCState has no
        // position.
        screen.pause().stop();
        screen.start();
        idle();

        assertFalse(TCState.getInstance().isLocationAvailable());
    }
}
