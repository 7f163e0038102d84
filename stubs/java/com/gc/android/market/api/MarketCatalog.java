/*
 * Stand-in part of the Android Market client library (see MarketSession): the catalogue of the
 * in-process app store, which maps an app id to the version code the store offers. A test or an
 * example publishes what the store holds; MarketSession answers from it.
 */
package com.gc.android.market.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The apps the stand-in store offers, by app id.
 */
public final class MarketCatalog {

    private static final Map<String, Integer> sVersionCodes = new HashMap<String, Integer>();

    private MarketCatalog() {
    }

    /**
     * Offer an app, or a new version of it, in the store.
     */
    public static synchronized void publish(String appId, int versionCode) {
        sVersionCodes.put(appId, versionCode);
    }

    /**
     * Take an app out of the store.
     */
    public static synchronized void withdraw(String appId) {
        sVersionCodes.remove(appId);
    }

    /**
     * @return the version code offered for the app, or null when the store does not hold it
     */
    static synchronized Integer getVersionCode(String appId) {
        return sVersionCodes.get(appId);
    }
}
