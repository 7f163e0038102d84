package fr.allano.common.android.ui.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The toolkit bases hand a search request to a toolkit ActivityGroup hosting them, which refuses
 * it; on their own they search as any activity. (Robolectric keeps the parent in its shadow.)
 */
@RunWith(RobolectricTestRunner.class)
public class SearchForwardingTest {

    @Test
    public void searchIsRefusedInsideAToolkitGroup() {
        ActivityGroup group = Robolectric.buildActivity(ActivityGroup.class).setup().get();
        android.app.Activity[] bases = {
            Robolectric.buildActivity(Activity.class).setup().get(),
            Robolectric.buildActivity(ExpandableListActivity.class).setup().get(),
            Robolectric.buildActivity(PreferenceActivity.class).setup().get(),
        };
        for (android.app.Activity base : bases) {
            assertTrue(base.onSearchRequested());
            shadowOf(base).setParent(group);
            assertFalse(base.onSearchRequested());
        }

        group.exit();
        assertTrue(group.isFinishing());
    }
}
