package fr.allano.common.android.ui.toolkit;

/**
 * A simple search enabled {@link android.app.ExpandableListActivity}
 * When the activity is a application's top level activity (i.e. MAIN) it should simply
 * recognize it self as the application's search client; eventually it must expand
 * the request to its parent.
 */
public class ExpandableListActivity extends android.app.ExpandableListActivity {

    /**
     * Overriding the onSearchRequested().
     * Forwards the request to the parent {@link ActivityGroup} if any, otherwise handles it itself.
     */
    @Override
    public boolean onSearchRequested() {
        android.app.Activity parent = getParent();
        // Forwards only to the toolkit ActivityGroup, which always returns false, so search is
        // suppressed inside such a group. Other parents fall through to the default.
        if (parent instanceof ActivityGroup) {
            return parent.onSearchRequested();
        }
        else {
            return super.onSearchRequested();
        }
    }
}
