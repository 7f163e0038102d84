/*
 * Checks CountdownRelativeLayout's countdown, built from attributes with a 100 ms step and a start
 * value of 3. While it runs, each step lowers its drawable's level and the layout intercepts
 * touches; one step after level 0 it calls the finish listener. The tests advance the main looper
 * clock with idle to set off each step and read the package-visible mDrawable and mRunning fields.
 * mFinished counts onFinish calls from every layout a test builds.
 */
package fr.allano.common.android.ui.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import fr.allano.vvmandroid.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountdownRelativeLayoutTest {
    private int mFinished;

    /**
     * Each call builds a new activity and layout; callers vary only the countdown drawable.
     */
    private CountdownRelativeLayout layout(String drawable) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountdownRelativeLayout layout = new CountdownRelativeLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.countStep, "100")
                .addAttribute(R.attr.countValue, "3")
                .addAttribute(R.attr.countdownDrawable, drawable)
                .addAttribute(R.attr.dimColor, "#80000000")
                .build());
        activity.setContentView(layout);
        layout.setOnFinishListener(new CountdownRelativeLayout.OnFinishListener() {
            public void onFinish() {
                mFinished++;
            }
        });
        return layout;
    }

    private static boolean touchBlocked(CountdownRelativeLayout layout) {
        long t = SystemClock.uptimeMillis();
        // A true return for a down event means the layout keeps the touch from its children.
        return layout.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void countdownStepsDownBlockingTouchesThenFinishes() {
        CountdownRelativeLayout layout = layout("@drawable/countdown_levels");
        layout.startCountDown();
        // Idling zero ms already lowers the level from 3 to 2, so the first step runs without
        // waiting a full step.
        idle(0);
        assertEquals(2, layout.mDrawable.getLevel());
        assertTrue(layout.mRunning);
        assertTrue(touchBlocked(layout));

        idle(100);
        assertEquals(1, layout.mDrawable.getLevel());
        idle(100);
        assertEquals(0, layout.mDrawable.getLevel());
        assertEquals(0, mFinished);

        // Finish comes one step after level 0, at 300 ms in all, not at the moment the level
        // reaches zero.
        idle(100);
        assertEquals(1, mFinished);
        assertFalse(layout.mRunning);
        assertFalse(touchBlocked(layout));
    }

    @Test
    public void stoppedOrImagelessCountdownNeverFinishes() {
        CountdownRelativeLayout stopped = layout("@drawable/countdown_levels");
        stopped.startCountDown();
        // Stopped midway, at 150 ms, the layout must let touches through again.
        idle(150);
        stopped.stopCountDown();
        assertFalse(touchBlocked(stopped));

        // With the notification drawable, the started countdown does not block touches, and a
        // second of idling, ten steps, brings no finish from either layout.
        CountdownRelativeLayout plain = layout("@drawable/notification");
        plain.startCountDown();
        assertFalse(touchBlocked(plain));
        idle(1000);
        assertEquals(0, mFinished);
    }
}
