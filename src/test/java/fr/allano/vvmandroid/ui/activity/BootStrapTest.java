/*
 * Launches BootStrap the way the launcher or a notification does and follows the screens it opens.
 * The platform and phone fields inherited from PlatformTestCase set the mailbox state and deliver
 * its SMS. Host.nextActivity returns each screen that was started, and Host.adoptChild(nut)
 * follows each tap on the tutorial's validate button. phone.settle is called before the platform's
 * PIN and state are read.
 */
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
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.platform.PlatformTestCase;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.fragment.MessagesFragment;

public class BootStrapTest extends PlatformTestCase {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The tutorial has been completed once and the mailbox is ready. */
    private static void tutorialDone() {
        // Stores the current version code as seen and marks provisioning READY, so the
        // notification test launches with the tutorial already done.
        Application.synchronizeStoredVersionCode();
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "READY");
    }

    @Test
    public void firstLaunchGoesThroughTheTutorialToTheMessages() throws Exception {
        // The platform state is set and its status SMS is delivered before launch, so BootStrap
        // starts with that state already received and opens NUT on its welcome page.
        platform.setState('N');
        phone.deliver(platform.statusSms());
        Robolectric.buildActivity(BootStrap.class, launcher()).setup();
        NUT nut = (NUT) Host.nextActivity();
        assertEquals(nut.getString(R.string.nut_title_welcome), nut.getTitle());
        // Two validate taps lead from the welcome page to the PIN page, and adoptChild follows
        // each one.
        for (int page = 0; page < 2; page++) {
            nut.findViewById(R.id.wizard_validate).performClick();
            Host.adoptChild(nut);
        }
        assertEquals(nut.getString(R.string.nut_title_pincode), nut.getTitle());
        ((EditText) Host.findView(nut, R.id.pincode_new_pin)).setText("2580");
        ((EditText) Host.findView(nut, R.id.pincode_repeat_pin)).setText("2580");
        nut.findViewById(R.id.wizard_validate).performClick();
        // settle lets the PIN change reach the platform; the second settle below waits again
        // before the PIN and state are checked.
        phone.settle();

        assertTrue(nut.isFinishing());
        assertTrue(((Navigation) Host.nextActivity()).getContent() instanceof MessagesFragment);
        phone.settle();
        assertEquals("2580", platform.pin());
        assertEquals('R', platform.state());

        // The next launch: the platform's STATUS SMS (st=R) made the mailbox ready, the tutorial stays done.
        Activity bootstrap = Robolectric.buildActivity(BootStrap.class, launcher()).setup().get();
        // This time BootStrap finishes at once and hands over to Navigation without showing NUT.
        assertTrue(bootstrap.isFinishing());
        assertTrue(((Navigation) Host.nextActivity()).getContent() instanceof MessagesFragment);
    }

    @Test
    public void freshInstallOnAReadyMailboxShowsWelcomeAndTermsThenTheMessages() throws Exception {
        // After provision(), the tutorial shows only the welcome and terms pages, with no PIN
        // page, before the messages.
        provision();
        Robolectric.buildActivity(BootStrap.class, launcher()).setup();
        NUT nut = (NUT) Host.nextActivity();
        assertEquals(nut.getString(R.string.nut_title_welcome), nut.getTitle());
        nut.findViewById(R.id.wizard_validate).performClick();
        Host.adoptChild(nut);
        assertEquals(nut.getString(R.string.nut_title_terms), nut.getTitle());
        nut.findViewById(R.id.wizard_validate).performClick();
        phone.settle();

        assertTrue(nut.isFinishing());
        assertTrue(((Navigation) Host.nextActivity()).getContent() instanceof MessagesFragment);
    }

    @Test
    public void notificationOpensTheMessagesThroughBootStrap() throws Exception {
        tutorialDone();
        // The PendingIntent's saved intent is read from its shadow. It must target BootStrap, so
        // that opening from a notification also passes through it.
        Intent intent = shadowOf(VVMApplication.getConfiguration().getNotificationIntent(14)).getSavedIntent();
        assertEquals(BootStrap.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(BootStrap.class, intent).setup();
        assertTrue(Host.nextActivity() instanceof Navigation);
    }

    @Test
    public void withoutStorageTheErrorDialogExits() {
        // With external storage reported as removed, BootStrap shows the storage-absent error
        // instead of going on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity bootstrap = Robolectric.buildActivity(BootStrap.class, launcher()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(bootstrap.getString(R.string.bootstrap_error_storage_absent),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the negative button before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bootstrap.isFinishing());
    }
}
