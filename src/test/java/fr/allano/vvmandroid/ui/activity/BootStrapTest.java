package fr.allano.vvmandroid.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.fragment.MessagesFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BootStrapTest {

    @Before
    public void boot() {
        Host.boot();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The tutorial has been completed once and the mailbox is ready. */
    private static void tutorialDone() {
        Application.synchronizeStoredVersionCode();
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "READY");
    }

    @Test
    public void firstLaunchOpensTheTutorial() throws Exception {
        Robolectric.buildActivity(BootStrap.class, launcher()).setup();
        Activity next = Host.nextActivity();
        assertTrue(next instanceof NUT);
        assertEquals(next.getString(R.string.nut_title_welcome), next.getTitle());
    }

    @Test
    public void laterLaunchOpensTheMessages() throws Exception {
        tutorialDone();
        Activity bootstrap = Robolectric.buildActivity(BootStrap.class, launcher()).setup().get();
        assertTrue(bootstrap.isFinishing());
        Navigation navigation = (Navigation) Host.nextActivity();
        assertTrue(navigation.getContent() instanceof MessagesFragment);
    }

    @Test
    public void notificationOpensTheMessagesThroughBootStrap() throws Exception {
        tutorialDone();
        Intent intent = shadowOf(VVMApplication.getConfiguration().getNotificationIntent(14)).getSavedIntent();
        assertEquals(BootStrap.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(BootStrap.class, intent).setup();
        assertTrue(Host.nextActivity() instanceof Navigation);
    }

    @Test
    public void withoutStorageTheErrorDialogExits() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity bootstrap = Robolectric.buildActivity(BootStrap.class, launcher()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(bootstrap.getString(R.string.bootstrap_error_storage_absent),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bootstrap.isFinishing());
    }
}
