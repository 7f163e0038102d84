package fr.allano.vvmandroid.ui.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.tools.VVMApplication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher registers the client with the licence server stand-in, which refuses it. */
@RunWith(RobolectricTestRunner.class)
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
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2e7b4a61");
        BootStrap bootStrap = Robolectric.buildActivity(BootStrap.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        assertNotNull(server.awaitRequest("/license?sid=5f3a9c0d2e7b4a61", 10000));
        Thread.sleep(300);
        assertTrue(VVMApplication.getConfiguration().needRegistration());
        assertNotNull(shadowOf(bootStrap).getNextStartedActivity());
    }
}
