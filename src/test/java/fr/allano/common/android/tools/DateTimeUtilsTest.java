/*
 * Checks the m:ss text that DateTimeUtils gives for durations and remaining times, and that
 * changing the default time zone leaves that text unchanged; the saved zone is put back after each
 * test because TimeZone.setDefault affects the whole process.
 */
package fr.allano.common.android.tools;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    private final TimeZone mDefaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void durationsAreShownAsMinutesAndRoundedSeconds() {
        // 65400 ms is 65.4 s, shown as 1:05; 1500 ms is 1.5 s, shown as 0:02, so a half second
        // rounds up.
        assertEquals("1:05", DateTimeUtils.millisToString(65400));
        assertEquals("0:02", DateTimeUtils.millisToString(1500));
        // 65400 minus 1600 is 63800 ms, and plain rounding of 63.8 s would give 1:04, so the
        // expected 1:03 fixes how the remaining time is rounded.
        assertEquals("1:03", DateTimeUtils.remainingMillisToString(1600, 65400));
    }

    @Test
    public void durationsDoNotDependOnTheTimeZone() {
        // An offset with a half hour would shift any date-based formatting, so formatting that
        // read the default zone would show in these results.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("0:42", DateTimeUtils.millisToString(42000));
        assertEquals("0:00", DateTimeUtils.remainingMillisToString(5000, 5000));
    }
}
