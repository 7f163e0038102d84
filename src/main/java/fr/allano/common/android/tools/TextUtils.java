package fr.allano.common.android.tools;

import java.util.Arrays;

/**
 * @file TextUtils.java
 * @details Provide a bunch of tiny methods to deal with pattern
 * and detection in string objects
 */
public final class TextUtils {

    /*
     * Private empty constructor to hide public constructor.
     */
    private TextUtils() {
    }

    /**
     * Capitalize the first letter of a string.
     *
     * @param str the string to capitalize the first letter
     * @return the string with the first letter capitalized
     */
    public static String capitalizeFirstLetter(String str) {
        if (str != null && str.length() > 0) {
            // Only the first char is uppercased and the rest is kept as is. Null and empty input
            // come back unchanged.
            return Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }

        return str;
    }

    /**
     * Indicate if a string has all equal characters <br/>
     * for example:
     * <ul><li>"faa" return false</li>
     * <li>"faaaa" return false</li>
     * <li>"aabb" return false</li>
     * <li>"aaaa" return true</li>
     * </ul>
     *
     * @param txt the string to check
     * @return a boolean flag which indicate if the string is the same duplicate character
     */

    public static boolean sameChars(String txt) {
        if (txt == null || txt.length() == 0) {
            return false;
        }

        // prepare reference string
        char charRef[] = new char[txt.length()];
        // Builds the first char repeated to the full length, so a single-char string returns true.
        Arrays.fill(charRef, txt.charAt(0));
        String refStr = String.valueOf(charRef);

        // make comparison
        return txt.equals(refStr);
    }

    /**
     * Indicate if a string has all consecutive characters <br/>
     * for example:
     * <ul><li>"abc" return true</li>
     * <li>"012" return true</li>
     * <li>"cba" return true</li>
     * <li>"abd" return false</li>
     * <li>"123555" return false</li>
     * </ul>
     *
     * @param txt the String to check
     * @return a boolean value which indicate if the string has all consecutive characters
     */

    public static boolean consecutiveChars(String txt) {
        if (txt == null || txt.length() == 0) {
            return false;
        }

        // A single-char string skips the loop and returns true.
        char previousChar = txt.charAt(0);
        // first value is 0 => not initialized
        int deltaSign = 0;

        for (int i = 1; i < txt.length(); i++) {
            char curChar = txt.charAt(i);
            // if deltaSign is 0 - we compute it depending delta between current and previous char
            // if delta is positive, we initialize deltaSign with 1
            // if delta is NOT positive (negative or equal), we initialize deltaSign with -1
            if (deltaSign == 0) {
                // A zero delta also sets -1, so equal neighbours then fail the check below.
                deltaSign = (curChar - previousChar > 0) ? 1 : -1;
            }

            // we check if delta has same sign as deltaSign
            // if not, the string is not on consecutive order
            if (deltaSign != curChar - previousChar) {
                // Every step must differ by exactly deltaSign, that is +1 throughout or -1
                // throughout. "ace" fails on its first step (2 != 1), and "aa" fails because 0 !=
                // -1.
                return false;
            }

            previousChar = curChar;
        }

        // all the string is on the same consecutive order
        return true;
    }

}
