/*
 * Checks through Robolectric's ShadowToast that the ToastManager singleton keeps hold of the toast
 * it showed last. clearToast cancels that toast, and showing a new toast cancels the previous one
 * before the new text and duration appear.
 */
package fr.allano.common.android.ui.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fr.allano.vvmandroid.R;

@RunWith(RobolectricTestRunner.class)
public class ToastManagerTest {

    @Test
    public void clearToastCancelsTheShownToast() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Asked for 3 seconds, the manager picks Toast.LENGTH_LONG.
        ToastManager.getInstance().bestDurationToast(activity, "Playback in 3 seconds", 3);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Playback in 3 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertFalse(shadowOf(toast).isCancelled());

        ToastManager.getInstance().clearToast();
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void nextToastReplacesTheCurrentOne() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ToastManager.getInstance().longToast(activity, "first");
        Toast first = ShadowToast.getLatestToast();

        // The count 2 serves both as the plural quantity and as the format argument, which is how
        // the expected text below is built.
        ToastManager.getInstance().shortQuantityToast(activity, R.plurals.action_delete_toast, 2);

        assertTrue(shadowOf(first).isCancelled());
        assertEquals(activity.getResources().getQuantityString(R.plurals.action_delete_toast, 2, 2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
