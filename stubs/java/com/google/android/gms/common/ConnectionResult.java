/*
 * Stand-in for Google Play services (com.google.android.gms), which is not to be had at the age
 * the code calls: only the members TCLocation uses, working over android.location.LocationManager.
 */
package com.google.android.gms.common;

/**
 * The outcome of a connection to the location service.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The device offers no location service. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
