/*
 * Opens the PIN change screen from the More tab and from the tutorial, and checks both its
 * validation and its hand-off to the service. save() fills the current, new and repeat fields,
 * taps OK and returns the last toast, so each call in the first test reports the first rule the
 * input breaks. status() sets provisioning_status in the service configuration before a screen
 * opens: with READY the screen stays open, with NEW it closes at once.
 */
package fr.allano.vvmandroid.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.Screens;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PINCodeSetupTest {

    @Before
    public void boot() {
        Screens.boot();
    }

    @After
    public void wipe() {
        Screens.wipe();
    }

    private static void status(String status) {
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", status);
    }

    private static PINCodeSetup openFromMore() throws Exception {
        Navigation navigation = Screens.navigation();
        Screens.tap(navigation.findViewById(R.id.action_more));
        Screens.tap(navigation.findViewById(R.id.code_acces_btn));
        // The code access button starts PINCodeSetup as the next activity, and the cast fails if
        // another screen opens instead.
        return (PINCodeSetup) Host.nextActivity();
    }

    /** Fills the three fields and taps save; returns the toast shown. */
    private static String save(PINCodeSetup screen, String current, String pin, String repeat) {
        ((EditText) screen.findViewById(R.id.pincode_current_pin)).setText(current);
        ((EditText) screen.findViewById(R.id.pincode_new_pin)).setText(pin);
        ((EditText) screen.findViewById(R.id.pincode_repeat_pin)).setText(repeat);
        Screens.tap(screen.findViewById(R.id.pincode_ok_btn));
        return Screens.toast();
    }

    @Test
    public void checksRunInOrderThenTheCodeGoesToTheService() throws Exception {
        status("READY");
        PINCodeSetup screen = openFromMore();
        String empty = screen.getString(R.string.pincode_empty_toast);
        String tooShort = screen.getString(R.string.pincode_tooshort_toast);
        // Empty fields are checked first: an empty current code and an empty new code both give
        // the empty toast, even when the other fields are valid.
        assertEquals(empty, save(screen, "", "1357", "1357"));
        assertEquals(empty, save(screen, "2468", "", "1357"));
        // 135 is both too short and different from 1357, yet the too-short toast shows, so length
        // is checked before the repeat. The 246 case shows that the current code is held to the
        // same minimum.
        assertEquals(tooShort, save(screen, "2468", "135", "1357"));
        assertEquals(tooShort, save(screen, "246", "1357", "1357"));
        assertEquals(screen.getString(R.string.pincode_mismatch_toast), save(screen, "2468", "1357", "1358"));
        // With matching four-digit codes, 1111 fails on repeated digits and 3456 fails on a
        // consecutive run.
        assertEquals(screen.getString(R.string.pincode_same_digits_toast), save(screen, "2468", "1111", "1111"));
        assertEquals(screen.getString(R.string.pincode_consecutive_digits_toast), save(screen, "2468", "3456", "3456"));
        ((EditText) screen.findViewById(R.id.pincode_new_pin)).setText("123456789");
        // The new-PIN field keeps 8 of the 9 characters set, so its input is capped at 8 before
        // any check runs.
        assertEquals(8, ((EditText) screen.findViewById(R.id.pincode_new_pin)).getText().length());

        // Valid input shows the updating message as a toast and closes the screen.
        assertEquals(screen.getString(R.string.pincode_updating_dialog_msg), save(screen, "2468", "1357", "1357"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newMailboxIsSentBackToTheTutorial() throws Exception {
        status("NEW");
        PINCodeSetup screen = openFromMore();
        // With status NEW, the screen shows the not-done toast and finishes as soon as it opens.
        assertEquals(screen.getString(R.string.pincode_nut_not_done_toast), Screens.toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tutorialPinPageStaysWhenTheChangeFails() throws Exception {
        status("NEW");
        Robolectric.buildActivity(BootStrap.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        NUT nut = (NUT) Host.nextActivity();
        // Taps validate until the tutorial's PIN page appears, without relying on how many pages
        // come before it.
        while (Host.findView(nut, R.id.pincode_new_pin) == null) {
            Screens.tap(nut.findViewById(R.id.wizard_validate));
            Host.adoptChild(nut);
        }
        ((EditText) Host.findView(nut, R.id.pincode_new_pin)).setText("1357");
        ((EditText) Host.findView(nut, R.id.pincode_repeat_pin)).setText("1357");
        Screens.tap(nut.findViewById(R.id.wizard_validate));
        // The tutorial page is filled without a current code, and the empty-code check must not
        // fire for it; the progress dialog then shows while the change is pending.
        assertNotEquals(nut.getString(R.string.pincode_empty_toast), Screens.toast());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());

        // The service's answer: no mailbox server is set up here, so the change fails and the page stays
        shadowOf((Looper) ReflectionHelpers.getField(VVMApplication.getService(), "mLooper")).idle();
        // The service's private mLooper is idled first so the request is handled, and Screens.idle
        // then runs what that left for the screen before the error toast is read.
        Screens.idle();
        assertEquals(nut.getString(R.string.pincode_error_toast), Screens.toast());
    }
}
