/*
 * Builds Navigation over two stored messages and checks three things: the bottom bar, the about
 * screen reached from More, and how the screen registers with the service when it starts before
 * the service is bound. open() idles the main looper after building the activity, and tap() does
 * the same after each click, so fragment changes and badge updates have run before any assertion.
 */
package fr.allano.vvmandroid.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.start.Host;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.fragment.AboutFragment;
import fr.allano.vvmandroid.ui.fragment.GreetingFragment;
import fr.allano.vvmandroid.ui.fragment.MessageListSaveFragment;
import fr.allano.vvmandroid.ui.fragment.MessagesFragment;
import fr.allano.vvmandroid.ui.fragment.MoreFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigationTest {

    private Navigation mNavigation;

    @Before
    public void open() {
        Host.boot();
        // Each message sets only SENDER, and these two rows are what the badge counts as 2 in the
        // first test.
        for (String sender : new String[] { "0611111111", "0622222222" }) {
            ContentValues values = new ContentValues();
            values.put("SENDER", sender);
            RuntimeEnvironment.getApplication().getContentResolver().insert(VVMProvider.Messages.CONTENT_URI, values);
        }
        mNavigation = Robolectric.buildActivity(Navigation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        mNavigation.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomBarSwitchesScreensAndShowsTheUnreadCount() {
        assertEquals("2", ((TextView) mNavigation.findViewById(R.id.bottom_tab_badge)).getText().toString());
        tap(R.id.action_save);
        assertTrue(mNavigation.getContent() instanceof MessageListSaveFragment);
        tap(R.id.action_gretting);
        assertTrue(mNavigation.getContent() instanceof GreetingFragment);
        tap(R.id.action_more);
        assertTrue(mNavigation.getContent() instanceof MoreFragment);
        tap(R.id.action_messages);
        assertTrue(mNavigation.getContent() instanceof MessagesFragment);
    }

    @Test
    public void aboutOpensFromMoreWithTheVersion() {
        tap(R.id.action_more);
        tap(R.id.about_btn);
        assertTrue(mNavigation.getSupportFragmentManager().findFragmentById(R.id.activities_zone) instanceof AboutFragment);
        // The version line is compared as one exact string, so any change to its wording or to the
        // version breaks this assertion.
        assertEquals("Visual Voicemail 1.0", ((TextView) mNavigation.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void screenOpenedBeforeTheServiceIsBoundRegistersWithItOnceBound() {
        // The service is shut down before a second Navigation is built, so that screen opens while
        // no service is bound and must register once one is.
        VVMApplication.shutDownService();
        Robolectric.buildActivity(Navigation.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the service's private mCallbacks field by reflection, so renaming that field
        // breaks the test at run time rather than at compile time.
        RemoteCallbackList<?> callbacks = ReflectionHelpers.getField(VVMApplication.getService(), "mCallbacks");
        // the screen's callback and its error handler's
        assertEquals(2, callbacks.getRegisteredCallbackCount());
    }
}
