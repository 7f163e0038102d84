/*
 * Checks that Navigation's user guide and terms screens, and the first page of the NUT tutorial,
 * give their WebView a URL taken from a string resource. It also checks that a local
 * OperatorHttpServer answers that URL with HTTP 200 and a page whose h1 heading matches. The
 * activities are built directly with Robolectric, and the main looper is idled after each click so
 * fragment changes finish.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.ui.activity.NUT;
import fr.allano.vvmandroid.ui.activity.Navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user guide, terms and tutorial WebViews load their pages from the operator's HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebPagesTest {

    /**
     * The server is started before each test and stopped after it, so the same port can be bound
     * again by the next test.
     */
    private OperatorHttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        server = new OperatorHttpServer(OperatorHttpServer.PORT);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Asserts that the WebView was given the page of that string resource, and that the stand-in serves it. */
    private void assertLoads(WebView webView, int urlId, String title) throws Exception {
        String url = webView.getContext().getString(urlId);
        // The shadow records the last URL the WebView was asked to load; a real HTTP request to
        // that URL then proves the server answers it.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            // The heading must match exactly as <h1>title</h1>, so attributes or spaces inside the
            // tag would fail the check.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + title + "</h1>"));
        }
    }

    @Test
    public void userGuideAndTermsScreensLoadTheirPages() throws Exception {
        Navigation navigation = Robolectric.buildActivity(Navigation.class).setup().get();
        // The guide and terms buttons live on the More screen, so More is opened first.
        navigation.findViewById(R.id.action_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        navigation.findViewById(R.id.guide_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLoads(navigation.findViewById(R.id.webview), R.string.userguide_content, "User guide");

        // Going back returns to More, so cgu_btn is on screen again.
        navigation.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        navigation.findViewById(R.id.cgu_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLoads(navigation.findViewById(R.id.webview), R.string.nut_welcome_content, "Terms of use");
    }

    @Test
    public void theTutorialLoadsItsFirstPage() throws Exception {
        NUT nut = Robolectric.buildActivity(NUT.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // NUT hosts its pages as embedded activities; the WebView is the first child of the
        // current page's content view.
        Activity page = nut.getLocalActivityManager().getCurrentActivity();
        assertLoads((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0),
                R.string.nut_welcome_page, "Welcome");
    }
}
