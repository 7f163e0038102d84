/*
 * Tests the settings screen, which is opened from More through settings_btn. open() sets the
 * service's provisioning status to READY before the activity is built, then keeps the
 * PreferencesFragment found in activities_zone. click() looks a preference up by the string
 * resource holding its key, clicks it and idles. The tests check that clicks toggle the values
 * Configuration reads, that entries open their fragments, and that deactivation sends a data SMS.
 */
package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.Preference;
import android.telephony.SmsManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.Screens;
import fr.allano.vvmandroid.ui.activity.Navigation;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreferencesFragmentTest {

    private Navigation mNavigation;
    private PreferencesFragment mSettings;

    @Before
    public void open() {
        Screens.boot();
        VVMApplication.getServiceConfiguration().setParameter("provisioning_status", "READY");
        mNavigation = Screens.navigation();
        Screens.tap(mNavigation.findViewById(R.id.action_more));
        Button button = (Button) mNavigation.findViewById(R.id.settings_btn);
        // The label confirms that the button tapped is the settings entry.
        assertEquals(mNavigation.getString(R.string.parameters), button.getText().toString());
        Screens.tap(button);
        mSettings = (PreferencesFragment) mNavigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone);
    }

    @After
    public void wipe() {
        Screens.wipe();
    }

    private Preference click(int key) {
        // findPreference returns null for an unknown key, and performClick would then throw.
        Preference preference = mSettings.findPreference(mNavigation.getString(key));
        preference.performClick();
        Screens.idle();
        return preference;
    }

    @Test
    public void settingsAreTheOnesTheAppReads() {
        assertEquals(mNavigation.getString(R.string.parameters), mNavigation.getSupportActionBar().getTitle());
        Configuration conf = VVMApplication.getConfiguration();
        // Each click flips a stored value: the speakerphone goes from off to on, and the unread
        // deletion warning goes from on to off, both read through the same Configuration object.
        assertFalse(conf.speakerPhoneOn());
        click(R.string.settings_key_speakerphone);
        assertTrue(conf.speakerPhoneOn());
        assertTrue(conf.warnUnreadMsgDeletion());
        click(R.string.settings_key_message_deletion_warning);
        assertFalse(conf.warnUnreadMsgDeletion());
    }

    @Test
    public void greetingAndUserGuideEntriesOpenTheirScreens() {
        click(R.string.settings_key_greeting);
        assertTrue(mNavigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone) instanceof GreetingFragment);
        mNavigation.onBackPressed();
        Screens.idle();
        // The back step may put a different fragment instance on screen, so the fragment is looked
        // up again instead of reusing the old reference.
        mSettings = (PreferencesFragment) mNavigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone);
        click(R.string.settings_key_user_guide);
        assertTrue(mNavigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone) instanceof UserGuideFragment);
    }

    @Test
    public void activationEntrySendsTheDeactivationSms() {
        Preference activation = click(R.string.settings_key_deactivate_service);
        assertEquals(mNavigation.getString(R.string.settings_deactivate_service_title), activation.getTitle().toString());
        assertEquals(mNavigation.getString(R.string.settings_toast_deactivation_request_sent), Screens.toast());

        // MainService's looper is read by reflection from mLooper and idled, so the SMS work
        // queued there has run before the last sent message is read.
        shadowOf((Looper) ReflectionHelpers.getField(VVMApplication.getService(), "mLooper")).idle();
        ShadowSmsManager.DataMessageParams sms = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("20250", sms.getDestinationAddress());
        // Only the payload's "Deactivate:" prefix is checked; the rest depends on the subscriber.
        assertTrue(new String(sms.getData()).startsWith("Deactivate:"));
    }
}
