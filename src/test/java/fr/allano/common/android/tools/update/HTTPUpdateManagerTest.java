package fr.allano.common.android.tools.update;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.VVMProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What HTTPUpdateManager makes of the descriptors the update server may send. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HTTPUpdateManagerTest {

    private OperatorHttpServer server;
    private final List<UpdateManager.UpdateInfos> found = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // The app's folder, where the package is downloaded; its provider makes it at the first start.
        new File(VVMProvider.EXTERNAL_STORAGE_PATH).mkdirs();
        server = new OperatorHttpServer(OperatorHttpServer.PORT);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void check() {
        new HTTPUpdateManager(server.baseUrl() + "/update.xml", infos -> found.add(infos)).checkForUpdates();
    }

    @Test
    public void emptyOrBrokenDescriptorsAnnounceNothing() throws Exception {
        // a newer version whose package address is an empty element
        server.setUpdate("2", "2", "0", "", "New");
        check();
        // empty version numbers count as missing
        server.setUpdate("", "", "", null, "New");
        check();
        for (String body : new String[]{"", "<update><version>2</version>", "not xml"}) {
            server.setUpdateBody(body);
            check();
        }
        assertTrue(found.isEmpty());
        // the user agent names the application
        assertTrue(server.awaitRequest("/update.xml", 0).userAgent.startsWith("BYTEL/"));
    }

    @Test
    public void sameVersionIsNoUpdateAndAnEmptyTextGivesTheDefaultOne() {
        check();
        assertTrue(found.isEmpty());

        server.setUpdate("2", "1", "0", null, "");
        check();
        assertEquals(1, found.size());
        assertTrue(found.get(0).isUpdate() && !found.get(0).isMajorUpdate() && !found.get(0).isMinorUpdate());
        assertEquals(Application.getContext().getString(R.string.operator_update_text), found.get(0).getUpdateText());
    }

    @Test
    public void aPackageNotSignedWithTheApplicationsKeyIsNotOffered() throws Exception {
        server.setUpdate("2", "1", "0", null, "New");
        // the application's package as linked, before the build signs it
        server.setUpdatePackage(Files.readAllBytes(Paths.get("target/resources.ap_")));
        check();
        assertTrue(found.isEmpty());
        assertFalse(new File(VVMProvider.EXTERNAL_STORAGE_PATH, "update.apk").exists());
    }
}
