/*
 * Runs Navigation's update check against a local OperatorHttpServer that each test configures
 * through setUpdate, then drives the update dialog. openAndAwaitDialog builds the activity and
 * polls its preferences until Navigation.PREF_IS_UPDATE turns true or ten seconds pass. It then
 * pauses and resumes the activity so the dialog can show, and returns the package-visible
 * mUpdateDialog field. The major-update test follows Update through the downloaded package and the
 * install intent. The minor-update test checks that Never keeps the dialog away on a later launch.
 */
package fr.allano.vvmandroid.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.http.OperatorHttpServer;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Navigation's update check against the operator's update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigationUpdateTest {

    private OperatorHttpServer server;
    private ActivityController<Navigation> controller;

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

    /** Opens Navigation, waits until its update check has answered, and returns the update dialog shown (or null). */
    private AlertDialog openAndAwaitDialog() throws Exception {
        // Each call replaces controller, so later uses of controller.get() reach the newest
        // Navigation.
        controller = Robolectric.buildActivity(Navigation.class).setup();
        // The check answers on another thread, so the loop sleeps in 50 ms steps up to a 10000 ms
        // deadline. When the flag never turns true, the loop ends anyway and the method can return
        // null.
        long end = System.currentTimeMillis() + 10000;
        while (!controller.get().getPreferences(0).getBoolean(Navigation.PREF_IS_UPDATE, false)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The dialog shows at once when the window has the focus, otherwise at the next resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().mUpdateDialog;
    }

    @Test
    public void majorUpdateOffersUpdateOrExitAndUpdateInstallsTheDownloadedPackage() throws Exception {
        // The last argument is the text the dialog shows as its message, as the assertion below
        // checks.
        server.setUpdate("2", "2", "0", null, "Version 2 is out");
        AlertDialog dialog = openAndAwaitDialog();

        assertNotNull(dialog);
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        assertEquals(dialog.getContext().getString(R.string.update_dialog_exit_btn),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The package is expected at update.apk under the provider's external storage path, and
        // its bytes must equal what the server sent.
        File apk = new File(VVMProvider.EXTERNAL_STORAGE_PATH + "/update.apk");
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(server.getUpdatePackage(), Files.readAllBytes(apk.toPath()));
        // Update ended the binding to the service; the next start binds again
        assertNull(VVMApplication.getIService());

        // The dialog comes back at the next resume; Exit closes the main screen
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(VVMApplication.getIService());
        // mUpdateDialog is read again from the activity after the resume; for a major update its
        // negative button is Exit.
        controller.get().mUpdateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void minorUpdateOffersLaterAndNeverAndNeverIsNotAskedAgain() throws Exception {
        server.setUpdate("2", "1", "1", null, "Version 1.1 is out");
        AlertDialog dialog = openAndAwaitDialog();

        assertEquals(dialog.getContext().getString(R.string.update_dialog_deny_btn),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(dialog.getContext().getString(R.string.update_dialog_never_btn),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed fully, so the next openAndAwaitDialog builds a fresh
        // Navigation and only the stored Never choice is left to keep the dialog from showing.
        controller.pause().stop().destroy();

        assertNull(openAndAwaitDialog());
        // No dialog and no started activity: the second launch neither asks about the update nor
        // starts an install.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
