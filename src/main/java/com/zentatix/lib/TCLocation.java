/*
 * Keeps one process-wide fused-location listener that feeds the device position into TCState. It
 * is created only once fine-location permission is granted. The constructor builds the Play
 * Services client only when Play Services is available, sets a balanced-power request at
 * GPSInterval and starts connecting. Once connected, onConnected requests updates and pushes the
 * last known fix. Each later fix goes through onLocationChanged to TCState.setLongitudeLatitude.
 * TCState drives the stop and restart methods on SDK start and stop and on battery changes, and
 * every one of them is skipped while the client is null.
 */
package com.zentatix.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zentatix.lib.core.TCLogger;
import com.zentatix.lib.core.TCPermissions;

/**
 * Listens to location updates from the fused location provider and forwards them to TCState.
 */
public class TCLocation
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * The instance keeps only the application context, so the static reference cannot hold an
     * activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile TCLocation INSTANCE = null;

    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;
    private Context appContext;

    /**
     * The constructor reads this once, in milliseconds, so it must be set before the first
     * getInstance call; 0 selects 1800000 ms (30 minutes), and later changes do not alter the
     * existing request.
     */
    public static int GPSInterval = 0;

    private TCLocation(Context context) {
        super();
        appContext = context.getApplicationContext();
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (GPSInterval == 0) {
                GPSInterval = 1800000;
            }
            locationRequest.setInterval(GPSInterval);
            googleApiClient.connect();
        }
    }

    /**
     * Without the permission it logs and returns whatever instance already exists, which is null
     * if none was ever built, so callers must handle null.
     */
    public static TCLocation getInstance(Context context) {
        if (TCPermissions.checkForPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (INSTANCE == null) {
                synchronized (TCLocation.class) {
                    if (INSTANCE == null) {
                        INSTANCE = new TCLocation(context);
                    }
                }
            }
        } else {
            TCLogger.getInstance().logMessage("Please ask permission to use LOCATION before instantiating TCLocation", Log.ERROR);
        }
        return INSTANCE;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // Permission is checked again because it can be revoked between construction and
        // connection.
        if (TCPermissions.checkForPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // The last known fix can be null when the provider has none yet; when present,
            // location becomes available at once instead of after the first update, which may be
            // up to one interval away.
            if (lastLocation != null) {
                TCState.getInstance().setLongitudeLatitude(lastLocation.getLongitude(), lastLocation.getLatitude());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting leads back to onConnected, which requests updates again.
        googleApiClient.connect();
        TCState.getInstance().locationUnavailable();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        TCLogger.getInstance().logMessage("Location error: " + connectionResult.getErrorCode(), Log.ERROR);
    }

    @Override
    public void onLocationChanged(Location location) {
        TCState.getInstance().setLongitudeLatitude(location.getLongitude(), location.getLatitude());
    }

    /**
     * TCState calls this when the battery falls to 15% or below.
     */
    public void onLowBattery() {
        //Needed to save the battery once energy is low
        stopListeningToLocation();
    }

    public void stopListeningToLocation() {
        // Fused location calls need a connected client, so nothing is removed or broadcast while
        // disconnected or without Play Services (no client).
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            TCState.getInstance().locationUnavailable();
        }
    }

    @SuppressLint("MissingPermission")
    public void startListeningToLocation() {
        if (googleApiClient != null && TCPermissions.checkForPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    /**
     * TCState calls this when the battery climbs back to 30% or above; if the client is not
     * connected yet, onConnected requests the updates when the connection completes.
     */
    @SuppressLint("MissingPermission")
    public void onBatteryAvailable() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (TCPermissions.checkForPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }

}
