/*
 * Stand-in for Google Play services (com.google.android.gms), which is not to be had at the age
 * the code calls: only the members TCLocation uses, working over android.location.LocationManager.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether the location service can be used: here, whether the device has a LocationManager.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
