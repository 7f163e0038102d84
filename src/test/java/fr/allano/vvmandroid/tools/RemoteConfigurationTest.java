/*
 * A local operator HTTP server serves the remote configuration, and the collector inherited from
 * TCTestCase records analytics hits. The test opens Navigation and polls until TagCo's skipStats
 * flag matches what the server serves. It then checks that the More tab's page event reaches the
 * collector only when the flag is false.
 */
package fr.allano.vvmandroid.tools;

import com.zentatix.lib.TCTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.ui.activity.Navigation;

import static org.junit.Assert.assertEquals;

/** The remote configuration that Navigation reads at each resume switches the analytics events off and on. */
public class RemoteConfigurationTest extends TCTestCase {

    private OperatorHttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // Listens on the fixed port the app's configuration request is expected to reach.
        server = new OperatorHttpServer(OperatorHttpServer.PORT);
        server.start();
        collector.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the configuration read at the last resume has reached TagCo. */
    private void awaitSkipStats(boolean expected) throws InterruptedException {
        // Polls every 50 ms for up to 10 s, running due main-thread work each time; the final
        // assertion reports a timeout as a mismatch.
        long end = System.currentTimeMillis() + 10000;
        while (TagCo.isSkipStats() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, TagCo.isSkipStats());
    }

    /** Opens the More tab, whose page event Navigation sends, and counts its hits at the collector within waitMillis. */
    private long moreTabHits(Navigation navigation, long waitMillis) throws InterruptedException {
        // The do-while stops at the first poll that finds a hit or at the deadline, so the
        // returned count is what had arrived by then.
        navigation.findViewById(R.id.action_more).performClick();
        long end = System.currentTimeMillis() + waitMillis;
        long count;
        do {
            Thread.sleep(50);
            idle();
            // Only hits whose "#PAGE#" value is "Plus_accueil" count.
            count = collector.hits().stream().filter((Map<String, String> hit) -> "Plus_accueil".equals(hit.get("#PAGE#"))).count();
        } while (count == 0 && System.currentTimeMillis() < end);
        return count;
    }

    @Test
    public void skipStatsTrueStopsTheEventsAndFalseLetsThemGo() throws Exception {
        server.setSkipStats(true);
        ActivityController<Navigation> controller = Robolectric.buildActivity(Navigation.class).setup();
        awaitSkipStats(true);
        // A 1 s wait is enough to show that no hit arrives, while the later positive check allows
        // 10 s.
        assertEquals(0, moreTabHits(controller.get(), 1000));

        server.setSkipStats(false);
        // Pausing and resuming makes Navigation read the configuration again, now serving false.
        controller.pause().resume();
        awaitSkipStats(false);
        assertEquals(1, moreTabHits(controller.get(), 10000));
    }
}
