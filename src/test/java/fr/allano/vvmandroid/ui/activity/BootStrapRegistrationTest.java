/*
 * Starts a local OperatorHttpServer before each test and stops it after. The test launches
 * BootStrap as the launcher would and checks three things: that a licence request carrying the
 * device's Android ID reaches the server, that the configuration still needs registration
 * afterwards, and that BootStrap starts a next activity anyway.
 */
package fr.allano.vvmandroid.ui.activity;

import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.tools.VVMApplication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher registers the client with the licence server stand-in, which refuses it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BootStrapRegistrationTest {

    private OperatorHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new OperatorHttpServer(OperatorHttpServer.PORT);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registrationIsAskedWithTheSidAndRefusedAndTheAppGoesOn() throws Exception {
        // The ID is set through the booted host's content resolver before BootStrap is built, so
        // the request path carries it.
        Settings.Secure.putString(Host.boot().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2e7b4a61");
        BootStrap bootStrap = Robolectric.buildActivity(BootStrap.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        assertNotNull(server.awaitRequest("/license?sid=5f3a9c0d2e7b4a61", 10000));
        // The request arrives before the app has handled the answer, and this short wait gives it
        // time to do so before needRegistration is read.
        Thread.sleep(300);
        assertTrue(VVMApplication.getConfiguration().needRegistration());
        assertNotNull(shadowOf(bootStrap).getNextStartedActivity());
    }
}
