/*
 * Stores two retry timestamps, one for greetings and one for messages, in the application's
 * default shared preferences. Callers read them back through the getters, which fall back to 0
 * when nothing has been stored yet.
 */
package fr.allano.vvmandroid.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VVMSettings {

    public static final String TIME_LAST_GREETING_RETRY = "time_last_greeting_retry";
    public static final String TIME_LAST_MESSAGE_RETRY = "time_last_message_retry";

    public static long getTimeLastGreetingRetry(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A result of 0 means no greeting retry time was ever saved.
        return prefs.getLong(TIME_LAST_GREETING_RETRY, 0);
    }

    public static void setTimeLastGreetingRetry(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(TIME_LAST_GREETING_RETRY, time);
        // commit() writes synchronously, so the new time is persisted before this method returns.
        editor.commit();
    }

    public static long getTimeLastMessageRetry(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(TIME_LAST_MESSAGE_RETRY, 0);
    }

    public static void setTimeLastMessageRetry(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(TIME_LAST_MESSAGE_RETRY, time);
        // Same synchronous commit as the greeting setter, keyed separately so the two timestamps
        // never overwrite each other.
        editor.commit();
    }
}
