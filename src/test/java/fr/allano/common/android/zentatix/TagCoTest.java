/*
 * Sends analytics events through app screens and direct TagCo calls, then reads back the variables
 * each hit carries from the inherited collector. The collector starts before every test. Each
 * action is followed by idle(), and awaitHits waits up to the given milliseconds for the given
 * number of hits. The tests cover events from the Navigation screen, the skip-stats switch, and
 * events held while the network is down.
 */
package fr.allano.common.android.zentatix;

import android.net.ConnectivityManager;
import android.os.Environment;

import com.zentatix.lib.TCTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.Map;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Events sent through TagCo, on the tracker that VVMApplication.onCreate built, reach the collector
 * stand-in: from the screens, not while stats are skipped, and once the network is back.
 */
public class TagCoTest extends TCTestCase {

    @Before
    public void startCollector() throws Exception {
        // Started before each test so that hits from the test's first action are caught.
        collector.start();
    }

    @Test
    public void pageAndClickEventsFromTheScreensReachTheCollector() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        // idle() follows every action, so each event is handled before the next click.
        idle();
        navigation.findViewById(R.id.action_more).performClick();
        idle();
        navigation.findViewById(R.id.action_gretting).performClick();
        idle();
        navigation.findViewById(R.id.greeting_speaker_btn).performClick();
        idle();

        // The message list (the first tab), the More tab, the Greeting tab, the speaker toggle.
        List<Map<String, String>> hits = collector.awaitHits(4, 10000);
        // Exactly four hits: one per action, with no extra hit from the screens.
        assertEquals(4, hits.size());
        // Index 1 is the second hit in order, the More tab's page hit.
        Map<String, String> page = hits.get(1);
        assertEquals("3550", page.get("site"));
        assertEquals("5", page.get("container"));
        assertEquals("Plus", page.get("#UNIVERS#"));
        assertEquals("Information", page.get("#PAGECATEGORIE#"));
        assertEquals("Plus_accueil", page.get("#PAGE#"));
        assertEquals("Messagerie_vocale_visuelle_vvm", page.get("#SITE#"));
        assertEquals("Android", page.get("#XT_OS#"));
        // A page hit has no #EVENT# key; only click hits carry one, as the CLIC value below shows.
        assertFalse(page.containsKey("#EVENT#"));
        Map<String, String> click = hits.get(3);
        assertEquals("CLIC", click.get("#EVENT#"));
        assertEquals("Haut_parleur", click.get("#CATEGORIECLIC#"));
        assertEquals("Greeting_speaker_on_btn", click.get("#NOMCLIC#"));
        // Click hits carry the opt-in flag as the string "TRUE".
        assertEquals("TRUE", click.get("#OPT_IN_ANALYTICS#"));
        // Each hit carries only its own event's variables.
        assertFalse(click.containsKey("#PAGE#"));
    }

    @Test
    public void nothingIsSentWhenStatsAreSkipped() throws Exception {
        // With skipping on, both kinds of event are dropped; an empty result after a one-second
        // wait shows that nothing went out.
        TagCo.setSkipStats(true);
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Action_bar_speaker_on_btn");
        idle();

        assertTrue(collector.awaitHits(1, 1000).isEmpty());
    }

    @Test
    public void anEventRaisedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        // Under the network state set here the event is not sent, and the collector sees nothing
        // within a second.
        TCTestCase.setNetwork(-1);
        TagCo.sendPageEvent("Annonce", "Annonce", "Information", "Annonce_accueil");
        idle();
        assertTrue(collector.awaitHits(1, 1000).isEmpty());

        // Switching to Wi-Fi alone releases the held event; no further TagCo call is made before
        // the wait.
        TCTestCase.setNetwork(ConnectivityManager.TYPE_WIFI);

        List<Map<String, String>> hits = collector.awaitHits(1, 10000);
        assertEquals(1, hits.size());
        assertEquals("Annonce_accueil", hits.get(0).get("#PAGE#"));
    }
}
