/*
 * Stand-in for Google Play services (com.google.android.gms), which is not to be had at the age
 * the code calls: only the members TCLocation uses, working over android.location.LocationManager.
 */
package com.google.android.gms.common.api;

/**
 * Names a service a GoogleApiClient connects to.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
