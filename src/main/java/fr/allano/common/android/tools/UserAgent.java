package fr.allano.common.android.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import fr.allano.common.android.ui.toolkit.Application;

/**
 * @file UserAgent.java
 * @details Provide methods to build the best suited String for the user agent
 */
public class UserAgent {
    private static final String BEARER_UNKNOWN = "UNKNOWN";
    private static final String BEARER_WIFI = "WIFI";
    private static final String BEARER_2G = "2G";
    private static final String BEARER_3G = "3G";

    /**
     * Gets the application name and version, the model of the phone,
     * the android version and the type of network bearer,
     * separated by '/' and prefixed by "BYTEL"
     *
     * @return a user agent string
     */
    public static String getUAString() {

        // The result looks like BYTEL/name/version/model/release/3G. The prefix has no leading
        // separator and nothing trails the last part.
        StringSepBuilder builder = new StringSepBuilder('/', "BYTEL");
        return builder.append(Application.getName()) // app name
                .append(Application.getVersionName()) // app version
                .append(Build.MODEL) // phone model
                .append(Build.VERSION.RELEASE) // android version
                .append(getBearerString()) // the mobile network
                .toString();
    }


    /**
     * Get a string defining which network bearer use.<br/>
     * the bearer can be : WIFI, 3G, 2G, UNKNOWN
     *
     * @return a network bearer string
     */
    private static String getBearerString() {

        ConnectivityManager manager = (ConnectivityManager)
                Application.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // No active network gives UNKNOWN. WiFi is matched case-insensitively on the type name.
        NetworkInfo info = manager.getActiveNetworkInfo();
        String bearer;
        if (info == null) {
            bearer = BEARER_UNKNOWN;
        } else if (BEARER_WIFI.equalsIgnoreCase(info.getTypeName())) {
            bearer = BEARER_WIFI;
        } else {
            // Only EDGE and GPRS count as 2G, and only UMTS, HSDPA, HSUPA and HSPA count as 3G.
            // Any other subtype, such as LTE, reports UNKNOWN.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    bearer = BEARER_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    bearer = BEARER_3G;
                    break;
                default:
                    bearer = BEARER_UNKNOWN;
                    break;
            }
        }
        return bearer;
    }

    /**
     * Special builder to concatenate one string with others, separated by an arbitrary char.
     */
    private static class StringSepBuilder {
        private final char mSeparator;
        private final StringBuilder mBuilder;

        public StringSepBuilder(char separator, String starter) {
            mSeparator = separator;
            mBuilder = new StringBuilder(starter);
        }

        public StringSepBuilder append(String str) {
            // Each piece is preceded by the separator. A null piece is appended as the text "null"
            // by StringBuilder.
            mBuilder.append(mSeparator).append(str);
            return this;
        }

        @Override
        public String toString() {
            return mBuilder.toString();
        }
    }
}
