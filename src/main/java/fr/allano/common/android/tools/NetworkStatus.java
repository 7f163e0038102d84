package fr.allano.common.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import fr.allano.common.android.ui.toolkit.Application;

/**
 * @file NetworkStatus.java
 * @details Provides a method to get information about the network state of the phone
 */
public final class NetworkStatus {

    private static final String BEARER_UNKNOWN = "UNKNOWN";
    private static final String TYPE_WIFI = "WIFI";
    private static NetworkStatus mInstance = null;
    private final ConnectivityManager mManager;
    private NetworkInfo mInfo;

    private NetworkStatus() {
        mManager = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns NetworkStatus singleton
     *
     * @return NetworkStatus
     */
    public static synchronized NetworkStatus get() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (mInstance == null) {
            mInstance = new NetworkStatus();
        }
        return mInstance;
    }

    /**
     * Detect if the current network is detected as roaming
     * (never the case over WiFi).
     *
     * @return If the connected network is detected as roaming.
     */
    public boolean isRoaming() {
        TelephonyManager telephonyManager = (TelephonyManager) Application.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // WiFi is checked first, so roaming is always false while the active network is WiFi.
        return !isWifi() && telephonyManager.isNetworkRoaming();
    }

    /**
     * Detect if there is an active, connected network.
     *
     * @return If the active network is connected.
     */
    public boolean isConnected() {
        // Each query refreshes mInfo with the current active network. A null value means no active
        // network.
        mInfo = mManager.getActiveNetworkInfo();
        return mInfo != null && mInfo.isConnected();
    }

    /**
     * Indicates if network connectivity is link to the WiFi
     *
     * @return boolean
     */
    public boolean isWifi() {
        mInfo = mManager.getActiveNetworkInfo();
        // This is an exact, case-sensitive match on the type name, unlike getBearerString, which
        // ignores case.
        return mInfo != null && TYPE_WIFI.equals(mInfo.getTypeName());
    }


    public String getBearerString() {
        mInfo = mManager.getActiveNetworkInfo();
        String bearer;
        if (mInfo == null) {
            bearer = BEARER_UNKNOWN;
        } else {
            bearer = mInfo.getTypeName();
            if (!TYPE_WIFI.equalsIgnoreCase(bearer)) {
                // For non-WiFi networks the subtype name is returned instead of the type name.
                bearer = mInfo.getSubtypeName();
            }
        }
        return bearer;
    }
}
