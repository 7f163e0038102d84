/*
 * Robolectric tests of the More screen, which open() reaches through the bottom bar's action_more.
 * Each button is checked by what follows the tap: an activity intent recorded by the shadow
 * application, a URL loaded in the WebView, or a dialog followed by a settings panel. back()
 * returns to More and checks that the More fragment is shown again in activities_zone before the
 * next button is tapped.
 */
package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.Screens;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.activity.PINCodeSetup;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MoreFragmentTest {

    private Navigation mNavigation;

    @Before
    public void open() {
        Screens.boot();
        mNavigation = Screens.navigation();
        Screens.tap(mNavigation.findViewById(R.id.action_more));
    }

    @After
    public void wipe() {
        Screens.wipe();
    }

    private static Intent started() {
        // Takes the next recorded activity intent, or null if none was started, in which case the
        // callers' getComponent() would throw.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void back() {
        // android.R.id.home is the action bar's up button; each subscreen must lead back to
        // MoreFragment, or the assertion fails.
        mNavigation.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Screens.idle();
        assertTrue(mNavigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone) instanceof MoreFragment);
    }

    private String loaded() {
        // Reads the URL last given to the WebView on screen, to compare it with the page's string
        // resource.
        return shadowOf((WebView) mNavigation.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void moreOpensEachOfItsScreens() {
        Screens.tap(mNavigation.findViewById(R.id.code_acces_btn));
        assertEquals(PINCodeSetup.class.getName(), started().getComponent().getClassName());

        Screens.tap(mNavigation.findViewById(R.id.cgu_btn));
        assertEquals(mNavigation.getString(R.string.nut_welcome_content), loaded());
        back();
        Screens.tap(mNavigation.findViewById(R.id.guide_btn));
        assertEquals(mNavigation.getString(R.string.userguide_content), loaded());
        back();

        Screens.tap(mNavigation.findViewById(R.id.more_btn));
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the fixed store prefix is checked, not the developer id that follows it.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
    }

    @Test
    public void notificationsScreenShowsItsSettingsAndValidates() {
        // SDK_INT is a static field, so the old value is kept and restored in finally; otherwise
        // later code in the same JVM would see API level O.
        int sdk = Build.VERSION.SDK_INT;
        ShadowBuild.setManufacturer("samsung");
        // With manufacturer samsung and API level O, the notifications entry first shows the
        // native VVM info dialog, and its validate button opens the com.samsung.android.lool
        // package.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            Screens.tap(mNavigation.findViewById(R.id.notif_btn));
            AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(mNavigation.getString(R.string.native_vvm_info_title), shadowOf(info).getTitle().toString());
            // The negative button dismisses the info dialog and leaves the notifications screen
            // beneath it.
            info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals(mNavigation.getString(R.string.notif), mNavigation.getSupportActionBar().getTitle());
            assertEquals(View.VISIBLE, mNavigation.findViewById(R.id.notif_param).getVisibility());
            assertTrue(((TextView) mNavigation.findViewById(R.id.notif_param_desc)).getText().length() > 0);
            assertTrue(((TextView) mNavigation.findViewById(R.id.notif_param_valid)).getText().length() > 0);

            Screens.tap(mNavigation.findViewById(R.id.notif_param_valid));
            assertEquals("com.samsung.android.lool", started().getComponent().getPackageName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // back() runs after SDK_INT is restored.
        back();
    }
}
