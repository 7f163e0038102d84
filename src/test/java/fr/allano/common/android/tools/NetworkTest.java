/*
 * Checks UserAgent and NetworkStatus against network states set on the Robolectric
 * ConnectivityManager shadow. connect builds a connected NetworkInfo of a given type and subtype
 * and makes it the active network, and setting null leaves no active network. setUp clears
 * NetworkStatus's static instance before each test, so get() builds a new one bound to the
 * ConnectivityManager of the current test. The tests expect the user agent to end with a bearer
 * chosen from the network type and mobile generation, and NetworkStatus to report connection,
 * Wi-Fi, roaming and the bearer name.
 */
package fr.allano.common.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.common.android.ui.toolkit.Application;

/** UserAgent and NetworkStatus read the active network of the phone. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private ConnectivityManager mConnectivity;

    @Before
    public void setUp() {
        // the singleton keeps the ConnectivityManager of the application it was first built for
        ReflectionHelpers.setStaticField(NetworkStatus.class, "mInstance", null);
        mConnectivity = (ConnectivityManager) Application.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The factory takes only the numeric type and subtype, so the type and subtype names are
     * written into their private fields by reflection; the tests later expect getBearerString to
     * return WIFI for the Wi-Fi network and LTE for the mobile one.
     */
    private void connect(int type, String typeName, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        shadowOf(mConnectivity).setActiveNetworkInfo(info);
    }

    @Test
    public void userAgentNamesAppPhoneAndBearer() {
        connect(ConnectivityManager.TYPE_WIFI, "WIFI", 0, "");
        // Slash-separated fields: fixed prefix, application name, version name, device model, OS
        // release, then the bearer.
        assertEquals("BYTEL/" + Application.getName() + "/" + Application.getVersionName() + "/"
                + Build.MODEL + "/" + Build.VERSION.RELEASE + "/WIFI", UserAgent.getUAString());
    }

    @Test
    public void userAgentBearerFollowsTheMobileGeneration() {
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
        // EDGE counts as 2G and HSPA as 3G, while LTE and the case with no active network both end
        // in UNKNOWN.
        assertTrue(UserAgent.getUAString().endsWith("/2G"));
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
        assertTrue(UserAgent.getUAString().endsWith("/3G"));
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        assertTrue(UserAgent.getUAString().endsWith("/UNKNOWN"));
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        assertTrue(UserAgent.getUAString().endsWith("/UNKNOWN"));
    }

    @Test
    public void networkStatusReportsTheActiveNetwork() {
        TelephonyManager telephony = (TelephonyManager) Application.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming stays set on the telephony shadow for the whole test, yet the Wi-Fi case expects
        // isRoaming false, so roaming is reported only while a mobile network is active.
        shadowOf(telephony).setIsNetworkRoaming(true);

        connect(ConnectivityManager.TYPE_WIFI, "WIFI", 0, "");
        assertTrue(NetworkStatus.get().isConnected());
        assertTrue(NetworkStatus.get().isWifi());
        assertFalse(NetworkStatus.get().isRoaming());
        assertEquals("WIFI", NetworkStatus.get().getBearerString());

        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        assertFalse(NetworkStatus.get().isWifi());
        assertTrue(NetworkStatus.get().isRoaming());
        assertEquals("LTE", NetworkStatus.get().getBearerString());

        // With no active network, isConnected is false and the bearer falls back to UNKNOWN.
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkStatus.get().isConnected());
        assertEquals("UNKNOWN", NetworkStatus.get().getBearerString());
    }
}
