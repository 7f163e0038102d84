/*
 * Drives FlingPanel with synthetic swipes and a stepped main looper, checking which adapter item
 * each panel shows and what the change listener reports. show attaches the panel to the activity
 * and wraps mItems in a SmartUpdateAdapter. It records into mChanges each onChanged as position,
 * colon and text, plus " by user" for swipes, and each onFirstPanel as "first" and the position.
 * fling sends a down, four moves and an up over 50 ms, and animate then advances the looper in 10
 * ms slices so animations run frame by frame. The tests cover the list ends, the cyclic and
 * inverse attributes, an empty adapter, data changes under the shown item and swipes during a slow
 * outgoing animation.
 */
package fr.allano.common.android.ui.toolkit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.allano.vvmandroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FlingPanelTest {
    private Activity mActivity;
    private final List<String> mChanges = new ArrayList<String>();
    /**
     * mItems reads this list directly, so adding or removing names and then calling
     * notifyDataSetChanged changes what the adapter holds.
     */
    private final List<String> mNames = new ArrayList<String>(Arrays.asList("Anna", "Bob", "Cleo"));
    /** Items whose row id is their first letter, so an item keeps its id when rows move. */
    private ArrayAdapter<String> mItems;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mItems = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, mNames) {
            @Override
            public long getItemId(int position) {
                // charAt(0) widens to a long id, e.g. 'B' gives 66, which the tests compare with
                // the char 'B'.
                return getItem(position).charAt(0);
            }
        };
    }

    private FlingPanel show(FlingPanel panel) {
        mActivity.setContentView(panel);
        panel.setAdapter(new SmartUpdateAdapter(mItems) {
            @Override
            public boolean shallMoveForwardFrom(Object cursor) {
                return true;
            }
        });
        panel.setOnPanelChangeListener(new FlingPanel.OnPanelChangeListener() {
            public void onChangeStart(FlingPanel fp, View oldPanel, View newPanel, int position, boolean fromUser) {
            }
            public void onChanged(FlingPanel fp, View newPanel, int position, boolean fromUser) {
                // Items and the empty view both come from simple_list_item_1, a TextView, so the
                // cast holds in every test here.
                mChanges.add(position + ":" + ((TextView) newPanel).getText() + (fromUser ? " by user" : ""));
            }
            public void onFirstPanel(FlingPanel fp, View newPanel, int position, boolean fromUser) {
                mChanges.add("first " + position);
            }
        });
        return panel;
    }

    /** A horizontal swipe over the panel, then the time for its animations. */
    private static void fling(FlingPanel panel, float fromX, float toX) {
        // Every event shares the down time t, event times step by 10 ms, and each move covers a
        // quarter of the distance, e.g. 400 to 50 passes 312.5, 225 and 137.5.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 4; i++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, 100, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void animate(long millis) {
        // 500 ms becomes fifty 10 ms slices instead of one long idle, so callbacks posted during
        // one slice run in a later one.
        for (long t = 0; t < millis; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void flingsMoveBetweenPanelsAndStopAtTheEnds() {
        FlingPanel panel = show(new FlingPanel(mActivity));
        panel.setCurrentPanel(0);

        // Right-to-left swipes move forward: the third one starts at the last item and reports
        // nothing, and the left-to-right swipe goes back one item.
        fling(panel, 400, 50);
        animate(500);
        fling(panel, 400, 50);
        animate(500);
        fling(panel, 400, 50);
        animate(500);
        fling(panel, 50, 400);
        animate(500);
        // A change made in code is reported without the by-user mark.
        panel.setCurrentPanel(2);

        assertEquals(Arrays.asList("first 0", "0:Anna", "1:Bob by user", "2:Cleo by user", "1:Bob by user", "2:Cleo"),
                mChanges);
    }

    @Test
    public void attributesMakeThePanelCyclicAndInverse() {
        FlingPanel panel = show(new FlingPanel(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cyclic, "true")
                .addAttribute(R.attr.inverseFlingMotion, "true")
                .build()));
        panel.setCurrentPanel(0);

        // With inverseFlingMotion the same right-to-left swipe goes backward, and cyclic wraps
        // from position 0 to the last item, 2.
        fling(panel, 400, 50);
        animate(500);
        assertEquals(Arrays.asList("first 0", "0:Anna", "2:Cleo by user"), mChanges);
    }

    @Test
    public void emptyAdapterShowsTheEmptyViewOfTheAttributes() {
        // The list is emptied before show, so the panel starts on the empty view inflated from
        // panelEmptyView and reports position -1 with empty text.
        mNames.clear();
        FlingPanel panel = show(new FlingPanel(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelEmptyView, "@android:layout/simple_list_item_1")
                .build()));
        panel.setCurrentPanel(0);

        assertEquals(TextView.class, panel.getChildAt(0).getClass());
        assertEquals(Arrays.asList("first -1", "-1:"), mChanges);
    }

    @Test
    public void flingsWithNothingToShowLeaveThePanelAsItIs() {
        FlingPanel cyclic = show(new FlingPanel(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cyclic, "true")
                .addAttribute(R.attr.panelEmptyView, "@android:layout/simple_list_item_1")
                .build()));
        cyclic.setCurrentPanel(0);
        // Emptying the list while position 0 is shown switches to the empty view, reported as -1,
        // once the looper has run; the swipe that follows on this cyclic panel adds nothing.
        mNames.clear();
        mItems.notifyDataSetChanged();
        animate(500);
        fling(cyclic, 400, 50);
        animate(500);
        assertEquals(Arrays.asList("first 0", "0:Anna", "-1:"), mChanges);

        // no panel shown yet
        FlingPanel panel = show(new FlingPanel(mActivity));
        // A swipe before any setCurrentPanel call creates no child view.
        fling(panel, 50, 400);
        assertEquals(0, panel.getChildCount());
    }

    @Test
    public void dataChangesKeepTheShownItem() {
        FlingPanel panel = show(new FlingPanel(mActivity));
        panel.setCurrentPanel(1);

        // Inserting at the front moves the shown item from position 1 to 2 while its id stays 'B',
        // and this already holds without advancing the looper.
        mNames.add(0, "Zoe");
        mItems.notifyDataSetChanged();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) panel.getContextMenuInfo();
        assertEquals(2, info.position);
        assertEquals('B', info.id);

        // With the shown item removed, position 2 holds the next item, id 'C', and the panel
        // reports it as a change not made by the user.
        mNames.remove("Bob");
        mItems.notifyDataSetChanged();
        animate(500);
        info = (AdapterView.AdapterContextMenuInfo) panel.getContextMenuInfo();
        assertEquals(2, info.position);
        assertEquals('C', info.id);
        assertEquals("2:Cleo", mChanges.get(mChanges.size() - 1));
    }

    @Test
    public void flingsWaitUntilTheOutgoingPanelHasLeft() {
        // While paused, frames only run as the looper clock advances, so the 2000 ms duration set
        // on the outgoing child holds up the transition.
        ShadowChoreographer.setPaused(true); // frames follow the clock
        FlingPanel panel = show(new FlingPanel(mActivity));
        panel.setCurrentPanel(0);
        fling(panel, 400, 50);
        // the outgoing panel slides out for longer than the incoming one slides in
        panel.getChildAt(0).getAnimation().setDuration(2000);
        animate(500);

        // At 500 ms the outgoing animation is still running, so this swipe leaves the selection at
        // 1; after 3000 ms more it has ended, and the next swipe reaches 2.
        fling(panel, 400, 50);
        assertEquals(1, panel.mSelection);
        animate(3000);
        fling(panel, 400, 50);
        assertEquals(2, panel.mSelection);
    }
}
