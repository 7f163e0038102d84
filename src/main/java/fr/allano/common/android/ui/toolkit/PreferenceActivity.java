/*
 * Hands search requests to an enclosing ActivityGroup parent when there is one, otherwise to the
 * default preference-activity handling.
 */
package fr.allano.common.android.ui.toolkit;

import android.app.Activity;

public class PreferenceActivity extends android.preference.PreferenceActivity {

	@Override
    public boolean onSearchRequested() {
        Activity parent = getParent();
        if (parent instanceof ActivityGroup) {
            return parent.onSearchRequested();
        } else {
            return super.onSearchRequested();
        }
	}
}
