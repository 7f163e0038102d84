/*
 * Checks DualStateSeekBar as inflated from the greeting fragment layout: it starts in record mode,
 * disabled and with state_record in its drawable state, and leaving record mode enables it and
 * removes that state.
 */
package fr.allano.common.android.ui.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.StateSet;
import android.view.LayoutInflater;

import fr.allano.vvmandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DualStateSeekBarTest {

    @Test
    public void recordModeDisablesTheBarAndAddsTheRecordState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DualStateSeekBar bar = (DualStateSeekBar) LayoutInflater.from(activity)
                .inflate(R.layout.greeting_fragment, null).findViewById(R.id.greeting_seekbar);
        // A one-state set, so stateSetMatches only tests whether the bar's current drawable state
        // contains state_record.
        int[] record = {R.attr.state_record};

        // Nothing is set on the bar before these checks, so record mode comes from the inflated
        // layout.
        assertTrue(bar.isInRecordMode());
        assertFalse(bar.isEnabled());
        assertTrue(StateSet.stateSetMatches(record, bar.getDrawableState()));

        bar.setRecordMode(false);
        assertTrue(bar.isEnabled());
        assertFalse(StateSet.stateSetMatches(record, bar.getDrawableState()));
    }
}
