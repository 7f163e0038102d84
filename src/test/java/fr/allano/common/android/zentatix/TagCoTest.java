package fr.allano.common.android.zentatix;

import android.net.ConnectivityManager;

import com.zentatix.collector.CollectorServer;
import com.zentatix.lib.TCTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static com.zentatix.lib.TCTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Events sent through TagCo, on the tracker that VVMApplication.onCreate built, reach the collector
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TagCoTest {

    private CollectorServer collector;

    @BeforeClass
    public static void freshSdk() throws Exception {
        TCTestSupport.resetSdk();
    }

    @Before
    public void startCollector() throws Exception {
        collector = new CollectorServer(CollectorServer.PORT);
        collector.start();
        idle();
    }

    @After
    public void stopCollector() throws Exception {
        collector.stop();
        TCTestSupport.resetSdk();
    }

    @Test
    public void pageAndClickEventsReachTheCollector() throws Exception {
        // What Navigation sends for the More tab, then what the speaker toggle sends.
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Action_bar_speaker_on_btn");
        idle();

        List<Map<String, String>> hits = collector.awaitHits(2, 10000);
        assertEquals(2, hits.size());
        Map<String, String> page = hits.get(0);
        assertEquals("3550", page.get("site"));
        assertEquals("5", page.get("container"));
        assertEquals("Plus", page.get("#UNIVERS#"));
        assertEquals("Information", page.get("#PAGECATEGORIE#"));
        assertEquals("Plus_accueil", page.get("#PAGE#"));
        assertEquals("Messagerie_vocale_visuelle_vvm", page.get("#SITE#"));
        assertEquals("Android", page.get("#XT_OS#"));
        assertFalse(page.containsKey("#EVENT#"));
        Map<String, String> click = hits.get(1);
        assertEquals("CLIC", click.get("#EVENT#"));
        assertEquals("Haut_parleur", click.get("#CATEGORIECLIC#"));
        assertEquals("Action_bar_speaker_on_btn", click.get("#NOMCLIC#"));
        assertEquals("TRUE", click.get("#OPT_IN_ANALYTICS#"));
        // Each hit carries only its own event's variables.
        assertFalse(click.containsKey("#PAGE#"));
    }

    @Test
    public void nothingIsSentWhenStatsAreSkipped() throws Exception {
        TagCo.setSkipStats(true);
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
        TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Action_bar_speaker_on_btn");
        idle();

        assertTrue(collector.awaitHits(1, 1000).isEmpty());
    }

    @Test
    public void anEventRaisedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        TCTestSupport.setNetwork(-1);
        TagCo.sendPageEvent("Annonce", "Annonce", "Information", "Annonce_accueil");
        idle();
        assertTrue(collector.awaitHits(1, 1000).isEmpty());

        TCTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);

        List<Map<String, String>> hits = collector.awaitHits(1, 10000);
        assertEquals(1, hits.size());
        assertEquals("Annonce_accueil", hits.get(0).get("#PAGE#"));
    }
}
