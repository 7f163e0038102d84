/*
 * Drives the SDK's waiting queue against the local collector: a hit sent while the collector is
 * down is kept and sent first once the collector runs, and a consent request broadcast as an
 * HTTP-request notification goes out while page hits are blocked, the held hit following after a
 * network drop and return.
 */
package com.zentatix.lib;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zentatix.collector.CollectorServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import fr.allano.common.android.zentatix.TagCo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The waiting queue's branches: a hit the collector missed, consent hits while hits are blocked.
 */
public class TCWaitingQueueTest extends TCTestCase {

    @Test
    public void aHitTheCollectorMissedIsSentBeforeTheNextOne() throws Exception {
        // The collector is not started yet, so this send fails and the hit waits in the queue.
        TagCo.sendPageEvent("Plus", "Plus", "Information", "First");
        idle();
        waitForLog("Hit not sent");

        collector.start();
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Second");
        idle();

        List<Map<String, String>> hits = collector.awaitHits(2, 10000);
        assertEquals(2, hits.size());
        // The order checks that the held hit goes ahead of the new one.
        assertEquals("First", hits.get(0).get("#PAGE#"));
        assertEquals("Second", hits.get(1).get("#PAGE#"));
    }

    @Test
    public void consentHitsGoWhileOtherHitsAreBlocked() throws Exception {
        collector.start();
        TCState.getInstance().blockHTTPHitOperations = true;
        TagCo.sendPageEvent("Plus", "Plus", "Information", "Held");
        Intent consent = new Intent("TCNotification: HTTP Request");
        consent.putExtra("url", "http://127.0.0.1:" + CollectorServer.PORT + CollectorServer.PATH + "?consent=1");
        consent.putExtra("HTTPURLResponse", "consent");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(consent);
        idle();

        // The short 1.5 s wait expects just one hit, the consent GET, so the held page hit must
        // still be queued.
        List<Map<String, String>> hits = collector.awaitHits(2, 1500);
        assertEquals(1, hits.size());
        assertEquals("GET", hits.get(0).get("method"));
        assertEquals("1", hits.get(0).get("consent"));

        // Unblocked, the held hit goes when the network next comes up.
        TCState.getInstance().blockHTTPHitOperations = false;
        TCTestCase.setNetwork(-1);
        // Down then up gives the connection-restored change after which the held hit is expected.
        TCTestCase.setNetwork(ConnectivityManager.TYPE_MOBILE);
        hits = collector.awaitHits(2, 10000);
        assertEquals(2, hits.size());
        assertEquals("Held", hits.get(1).get("#PAGE#"));
    }

    /**
     * Polls the SDK's log up to 100 times, 50 ms apart, about 5 s in all, and fails the test if no
     * message starts with the given text.
     */
    private static void waitForLog(String start) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZentaTix")) {
                if (item.msg.startsWith(start)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("no log starting with " + start, false);
    }
}
