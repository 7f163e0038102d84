/*
 * Checks the two PIN pattern checks of TextUtils: every digit the same, and digits rising or
 * falling by one at each step.
 */
package fr.allano.common.android.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextUtilsTest {

    @Test
    public void weakPinPatternsAreDetected() {
        assertTrue(TextUtils.sameChars("7777"));
        assertFalse(TextUtils.sameChars("7767"));
        assertTrue(TextUtils.consecutiveChars("3456"));
        assertTrue(TextUtils.consecutiveChars("6543"));
    }

    @Test
    public void mixedOrSkippingSequencesAreNotConsecutive() {
        // 1357 skips by two, 1232 turns back halfway and 1111 never steps, so none of them counts
        // as consecutive; the empty string is not all-same, and null gives false instead of an
        // exception.
        assertFalse(TextUtils.consecutiveChars("1357"));
        assertFalse(TextUtils.consecutiveChars("1232"));
        assertFalse(TextUtils.consecutiveChars("1111"));
        assertFalse(TextUtils.sameChars(""));
        assertFalse(TextUtils.consecutiveChars(null));
    }
}
