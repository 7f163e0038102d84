/*
 * Robolectric tests of the hub catalogue screen, reached from Navigation's More tab, against an
 * OperatorHttpServer started on a fixed port before each test and stopped after it. setUp clears
 * what a previous test could leave behind: the NetworkStatus singleton, a leftover HubAppliGetXml
 * instance and the cached catalogue XML on external storage. Each test then shapes the network,
 * the telephony state or the server addresses, opens the hub, and reads the list adapter, the
 * requests the server recorded or the latest alert dialog. Some tests open the hub twice, first to
 * fill the cache and then to see how a later fetch uses it.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.hubappli.ByTelAppli;
import fr.allano.vvmandroid.ui.hubappli.HubAppliGetXml;
import fr.allano.vvmandroid.ui.hubappli.HubAppliServerAdresseOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hub catalogue, opened from the More screen, against the operator's HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HubAppliFragmentTest {

    /**
     * Started in setUp on OperatorHttpServer.PORT and stopped in tearDown, so the next test can
     * start one on the same port.
     */
    private OperatorHttpServer server;
    private Navigation navigation;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // Singletons of an earlier test's application: the network status and a fetch nobody opened.
        ReflectionHelpers.setStaticField(NetworkStatus.class, "mInstance", null);
        // A leftover instance is not cleared, only stopped through stopThread before this test's
        // own fetch.
        HubAppliGetXml left = ReflectionHelpers.getStaticField(HubAppliGetXml.class, "mInstance");
        if (left != null) {
            left.stopThread();
        }
        // With the cache file deleted, the first opening has to fetch from the server; the tests
        // that age the file rely on it being the one that fetch writes.
        new File(Environment.getExternalStorageDirectory(), "Android/data/fr.allano.vvmandroid/cache/HubAppliXMLCache.xml").delete();
        server = new OperatorHttpServer(OperatorHttpServer.PORT);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens Navigation, its More tab, then the hub button. */
    private HubAppliFragment openHub() {
        // Each call builds a new activity; openHubAgain reuses the current one.
        navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        return openHubAgain();
    }

    /** Opens the More tab of the same main screen, then the hub button. */
    private HubAppliFragment openHubAgain() {
        navigation.findViewById(R.id.action_more).performClick();
        // Idling after each click commits the fragment transaction before the next view lookup.
        shadowOf(Looper.getMainLooper()).idle();
        navigation.findViewById(R.id.hub_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The hub fragment is whichever fragment now sits in activities_zone.
        return (HubAppliFragment) navigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone);
    }

    @Test
    public void listsTheApplicationsWithTheirIconsAndATapOpensTheApplicationPage() throws Exception {
        ListView list = openHub().getView().findViewById(R.id.list);

        // a title row, then the three applications to get
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            OperatorHttpServer.HubApp app = server.getHubApps().get(i);
            // Row i + 1 matches the server's i-th application, because row 0 is the title.
            ByTelAppli row = (ByTelAppli) list.getAdapter().getItem(i + 1);
            assertEquals(app.name, row.getName());
            // The expected bitmap width is 24 when the server gives the application an icon and 48
            // otherwise.
            int size = app.icon ? 24 : 48;
            // The icon arrives without the looper being idled, so the loop polls with real sleeps
            // of 50 ms for up to 10 s before the final assertion.
            long end = System.currentTimeMillis() + 10000;
            while (((BitmapDrawable) row.getmIcon()).getBitmap().getWidth() != size && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(size, ((BitmapDrawable) row.getmIcon()).getBitmap().getWidth());
        }
        // The fetch sends a User-Agent beginning with "BYTEL/".
        assertTrue(server.awaitRequest("/hub", 0).userAgent.startsWith("BYTEL/"));

        // A tap on the first application starts an ACTION_VIEW intent for that application's page
        // on the server.
        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.baseUrl() + "/apps/com.example.weather", page.getDataString());

        // A second opening from the same main screen lists them again.
        assertEquals(4, ((ListView) openHubAgain().getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aStaleListIsShownWithAWarningWhileTheServerIsDown() throws Exception {
        openHub();
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/fr.allano.vvmandroid/cache/HubAppliXMLCache.xml");
        // Backdating the cache by two days (2 × 24 × 3600 × 1000 = 172,800,000 ms) makes it out of
        // date; with the server stopped, the reopened hub still lists the 4 cached rows and warns.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        server.stop();

        ListView list = openHub().getView().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertMessage(R.string.hub_appli_warn_not_up_to_date);
    }

    /** Sets the two addresses the fetch asks, as an earlier catalogue would have left them. */
    private void servers(String primary, String backup) {
        // Both helpers receive the same pair of addresses.
        HubAppliServerAdresseOpenHelper.selectServerAdresses(RuntimeEnvironment.getApplication(), primary, backup);
        HubAppliServerAdresseOpenHelper.updateServerAdresses(RuntimeEnvironment.getApplication(), primary, backup);
    }

    @Test
    public void theBackupServerGivesTheListWhenThePrimaryFails() throws Exception {
        // The primary points at a path the server does not serve, so the list can only come from
        // /hub-backup, whose request the server records.
        servers(server.baseUrl() + "/missing", server.baseUrl() + "/hub-backup");
        ListView list = openHub().getView().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertNotNull(server.awaitRequest("/hub-backup", 0));
    }

    @Test
    public void anAnswerThatIsNoXmlLeavesTheCachedListAsItWas() throws Exception {
        openHub();
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/fr.allano.vvmandroid/cache/HubAppliXMLCache.xml");
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        // the primary answers 200 with JSON, the backup is not found
        servers(server.baseUrl() + "/config.json", server.baseUrl() + "/missing");

        // The JSON answer does not parse as a catalogue and the backup is missing, so the aged
        // cache is shown with the out-of-date warning; a third opening still lists its 4 rows.
        openHub();
        assertMessage(R.string.hub_appli_warn_not_up_to_date);
        assertEquals(4, ((ListView) openHub().getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aDeniedPhonePermissionEndsInAnErrorAndTheOperatorNameIsSentEncoded() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Without the phone-state permission, opening the hub ends in the generic error dialog.
        shadowOf(phone).setReadPhoneStatePermission(false);
        openHub();
        assertMessage(R.string.hub_appli_generic_exception_corps);

        shadowOf(phone).setReadPhoneStatePermission(true);
        shadowOf(phone).setNetworkOperatorName("AT&T Mobile");
        openHub();
        // "AT&T Mobile" must arrive as AT%26TMobile: the space is dropped and the ampersand is
        // percent-encoded, so it does not split the query.
        assertTrue(server.awaitRequest("/hub", 0).query.endsWith("&spn=AT%26TMobile"));
    }

    @Test
    public void withoutNetworkOrWhileRoamingTheScreenSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the hub shows the no-data error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openHub();
        assertMessage(R.string.hub_appli_no_data_error);

        // A connected mobile network that is roaming still gets the roaming message, so roaming is
        // checked even when data is available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setIsNetworkRoaming(true);
        openHub();
        assertMessage(R.string.hub_appli_roaming);
    }

    private void assertMessage(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The resource may hold markup, so it is rendered with Html.fromHtml before being compared
        // with the dialog's plain message.
        assertEquals(Html.fromHtml(navigation.getString(id)).toString(), shadowOf(dialog).getMessage().toString());
    }
}
