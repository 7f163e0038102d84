package fr.allano.common.android.tools;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.webkit.DateSorter;

import fr.allano.vvmandroid.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @file DateTimeUtils.java
 * @details Provide a bunch of tiny methods to format durations
 * and timestamps
 */
public final class DateTimeUtils {

    private static final String MEDIA_TRACK_TIME_FORMAT = "m:ss";

    // hide default constructor
    private DateTimeUtils() {
    }

    /**
     * Converts a duration in seconds into M:SS format
     */
    public static String secondsToString(int duration) {
        // Seconds are scaled to milliseconds, then rounded and formatted as in millisToString.
        return millisToString(duration * 1000);
    }

    /**
     * Converts a duration in milliseconds into M:SS format
     */
    public static String millisToString(int duration) {
        // We round up/down to the second, pretty useless to display milliseconds
        long durationMillis = Math.round(duration / 1000f) * 1000;
        // The input is first rounded to the nearest second: 1499 gives 0:01 and 1500 gives 0:02.
        SimpleDateFormat formater = new SimpleDateFormat(MEDIA_TRACK_TIME_FORMAT, Locale.getDefault());
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formater.format(new Date(durationMillis));
    }

    /**
     * Gets the difference of two duration
     *
     * @param duration The duration to display
     * @param total    The total duration
     */
    public static String remainingMillisToString(int duration, int total) {
        // We round up/down to the second, pretty useless to display milliseconds
        long durationMillis = Math.round(duration / 1000f) * 1000;
        // Both values are rounded before subtracting. For example, total 65400 and duration 1600
        // give 65000 - 2000 = 63000, shown as 1:03.
        long totalMillis = Math.round(total / 1000f) * 1000;

        SimpleDateFormat formater = new SimpleDateFormat(MEDIA_TRACK_TIME_FORMAT, Locale.getDefault());
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formater.format(new Date(totalMillis - durationMillis));
    }

    public static String getTodayString(Context context) {
        DateSorter sorter = new DateSorter(context);
        // Returns the DateSorter label of the bucket holding the current time, that is, its
        // localized label for today.
        return sorter.getLabel(sorter.getIndex(System.currentTimeMillis()));
    }

    /**
     * Format a date (pass in millisecond from epoch) into a relative date.
     * i.e. it could display: Today 22:51 or 02/10 15:13 or 13/04/2012 08:37
     */
    public static String formatRelativeDate(Context context, long time) {
        // One "now" is read and reused, so the one-year test and the relative span compare against
        // the same instant.
        long now = System.currentTimeMillis();
        // get the time like HH:MM
        String timeString = DateFormat.getTimeFormat(context).format(new Date(time));

        // we'll assign a String from the following variable into a relativeDateString which will be formated as "format"
        String dateString;

        // Today uses the today label. Other dates get a day-resolution relative string, without
        // the year when less than 364 days old. That limit is 31,449,600,000 ms, which needs long
        // arithmetic.
        if (DateUtils.isToday(time)) {
            dateString = getTodayString(context);
        } else {
            // the short date will display the format day/month hours/minutes
            // if the date ( in millisecond is less than a year)
            boolean shortDate = now - time < 364 * DateUtils.DAY_IN_MILLIS;

            long offset = Calendar.getInstance().getTimeZone().getOffset(now);

            // normalize date to 00:00 to be properly formated
            Calendar c = Calendar.getInstance();
            // The time of day is cleared so the span is measured from the start of that day.
            c.setTimeInMillis(time);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            dateString = (String) DateUtils.getRelativeTimeSpanString(
                    c.getTimeInMillis(),
                    now,
                    DateUtils.DAY_IN_MILLIS,
                    shortDate ? DateUtils.FORMAT_NO_YEAR : 0);
        }

        // concat the date string and the time string with their format into the global format (mainly internationalization)
        return TextUtils.capitalizeFirstLetter(context.getString(R.string.relative_time, dateString, timeString));
    }
}
