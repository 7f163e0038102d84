/*
 * Drives a HistoryGroupActivity subclass under Robolectric to check how its embedded screens stack
 * and unstack. setUp registers every screen class with the shadow package manager and gives the
 * activity thread the application's base context as its system context. It then builds Host, whose
 * onCreate embeds a ListScreen under the id "list". Each test starts further screens from the
 * current embedded one, then calls finishFromChild on the group in place of the child's finish().
 * It then checks the local activity manager's current id, whether the child was destroyed, and
 * whether the group itself is finishing.
 */
package fr.allano.common.android.ui.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import fr.allano.vvmandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric replaces Activity.finish() and getParent() of embedded activities, so the tests
 * make the call the platform makes for a child's finish(): finishFromChild on the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HistoryGroupActivityTest.EmbeddingPackageManager.class)
public class HistoryGroupActivityTest {

    /** The package manager answers the question an embedded start asks it (no SDK sandbox here). */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class EmbeddingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Overrides the shadow so that the sandbox package name query made during an embedded
         * start returns a fixed name.
         */
        @Implementation
        protected String getSdkSandboxPackageName() {
            return "com.android.sdksandbox";
        }
    }

    /** A host showing its embedded activities in R.id.activities_zone, starting with a list. */
    public static class Host extends HistoryGroupActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout zone = new FrameLayout(this);
            zone.setId(R.id.activities_zone);
            // The zone becomes the content view before the first embedded start, so the list
            // screen has a container when it is shown.
            setContentView(zone);
            // "list" is the id that the tests later compare with getCurrentId to see that they are
            // back on the first screen.
            startEmbeddedActivity("list", new Intent(this, ListScreen.class));
        }

        /**
         * The child the group shows now, read from its LocalActivityManager; tests use it as the
         * screen to start from or to finish.
         */
        android.app.Activity current() {
            return getLocalActivityManager().getCurrentActivity();
        }
    }

    public static class ListScreen extends Activity {
    }

    public static class DetailScreen extends Activity {
    }

    /** A screen that gives up while it is being created. */
    public static class GivingUpScreen extends Activity {
        /**
         * Static because the framework instantiates the screen itself; setUp assigns it the
         * current test's host.
         */
        static HistoryGroupActivity sHost;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen finishes itself through the group before its own onCreate has returned.
            sHost.finishFromChild(this);
        }
    }

    private ActivityController<Host> mController;
    private Host mHost;

    @Before
    public void setUp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // Every class the tests start, host and embedded alike, gets an ActivityInfo in this
        // package, so its explicit intent resolves.
        for (Class<?> screen : new Class<?>[] {Host.class, ListScreen.class, DetailScreen.class, GivingUpScreen.class}) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = app.getPackageName();
            info.name = screen.getName();
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        // setup() runs the whole launch sequence through resume, so Host.onCreate has already
        // embedded the list when this returns.
        mController = Robolectric.buildActivity(Host.class).setup();
        mHost = mController.get();
        // Assigned after the host exists, because GivingUpScreen.onCreate dereferences it.
        GivingUpScreen.sHost = mHost;
    }

    @Test
    public void embeddedScreensGoBackThroughTheHistory() {
        android.app.Activity list = mHost.current();
        assertTrue(list instanceof ListScreen);

        // A child's startActivity goes through the group, which embeds the detail screen in place
        // of the list.
        list.startActivity(new Intent(list, DetailScreen.class));
        android.app.Activity detail = mHost.current();
        assertTrue(detail instanceof DetailScreen);
        // No next started activity on the application shows that the start stayed inside the
        // group.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Finishing the top child pops it: the group returns to "list" and destroys the detail
        // screen without finishing itself.
        mHost.finishFromChild(detail);
        assertEquals("list", mHost.getLocalActivityManager().getCurrentId());
        assertTrue(detail.isDestroyed());
        assertFalse(mHost.isFinishing());

        // Finishing the last screen left in the history finishes the group itself.
        mHost.finishFromChild(mHost.current());
        assertTrue(mHost.isFinishing());
    }

    @Test
    public void anOpenMenuHoldsTheScreensWithoutLosingTheWayBack() {
        android.app.Activity list = mHost.current();
        // the menu key finds no item: no menu opens, and screens still change
        mHost.openOptionsMenu();
        list.startActivity(new Intent(list, DetailScreen.class));
        android.app.Activity detail = mHost.current();
        assertTrue(detail instanceof DetailScreen);

        // a finish under an open menu keeps the screen; once the menu has closed it goes back
        Menu menu = new PopupMenu(mHost, mHost.getWindow().getDecorView()).getMenu();
        menu.add("Close");
        // Preparing marks the menu as open; onOptionsMenuClosed below clears that state.
        mHost.onPrepareOptionsMenu(menu);
        mHost.finishFromChild(detail);
        // While the menu is open the finish is held, so the detail screen survives.
        assertFalse(detail.isDestroyed());
        mHost.onOptionsMenuClosed(menu);
        // The same finish repeated after the close now goes back to the list.
        mHost.finishFromChild(detail);
        assertEquals("list", mHost.getLocalActivityManager().getCurrentId());
        assertTrue(detail.isDestroyed());
    }

    @Test
    public void screenFinishingDuringCreateLeavesThePreviousOne() {
        android.app.Activity list = mHost.current();
        // GivingUpScreen finishes inside its own onCreate, so after this start the list must still
        // be the current screen.
        list.startActivity(new Intent(list, GivingUpScreen.class));

        assertEquals("list", mHost.getLocalActivityManager().getCurrentId());
        // The list is the only entry left, so finishing it finishes the group; the screen that
        // gave up left nothing in the history.
        mHost.finishFromChild(mHost.current());
        assertTrue(mHost.isFinishing());
    }

    @Test
    public void homeFinishesTheGroupButAnOutsideActivityDoesNot() {
        android.app.Activity list = mHost.current();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        // A VIEW intent is not an embedded screen, so it leaves the group and is recorded as an
        // ordinary start on the application.
        list.startActivity(web);
        assertEquals(web, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Leaving right after an outside start only pauses and stops the host; the group keeps
        // running for the user's return.
        mController.userLeaving().pause().stop();
        assertFalse(mHost.isFinishing());

        // A later leave with no outside start before it, as Home gives, finishes the group.
        mController.restart().resume().userLeaving().pause().stop();
        assertTrue(mHost.isFinishing());
    }
}
