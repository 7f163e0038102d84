package fr.allano.vvmandroid.tools;

import android.os.Looper;

import com.zentatix.collector.CollectorServer;
import com.zentatix.lib.TCTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Map;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.ui.activity.Navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The remote configuration that Navigation reads at each resume switches the analytics events off and on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteConfigurationTest {

    private OperatorHttpServer server;
    private CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        TCTestSupport.resetSdk();
        Host.boot();
        server = new OperatorHttpServer(OperatorHttpServer.PORT);
        server.start();
        collector = new CollectorServer(CollectorServer.PORT);
        collector.start();
    }

    @After
    public void tearDown() throws Exception {
        collector.stop();
        server.stop();
        TCTestSupport.resetSdk();
    }

    /** Waits until the configuration read at the last resume has reached TagCo. */
    private void awaitSkipStats(boolean expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (TagCo.isSkipStats() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, TagCo.isSkipStats());
    }

    /** Opens the More tab, whose page event Navigation sends, and counts its hits at the collector within waitMillis. */
    private long moreTabHits(Navigation navigation, long waitMillis) throws InterruptedException {
        navigation.findViewById(R.id.action_more).performClick();
        long end = System.currentTimeMillis() + waitMillis;
        long count;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            count = collector.hits().stream().filter((Map<String, String> hit) -> "Plus_accueil".equals(hit.get("#PAGE#"))).count();
        } while (count == 0 && System.currentTimeMillis() < end);
        return count;
    }

    @Test
    public void skipStatsTrueStopsTheEventsAndFalseLetsThemGo() throws Exception {
        server.setSkipStats(true);
        ActivityController<Navigation> controller = Robolectric.buildActivity(Navigation.class).setup();
        awaitSkipStats(true);
        assertEquals(0, moreTabHits(controller.get(), 1000));

        server.setSkipStats(false);
        controller.pause().resume();
        awaitSkipStats(false);
        assertEquals(1, moreTabHits(controller.get(), 10000));
    }
}
