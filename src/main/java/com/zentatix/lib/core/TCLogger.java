package com.zentatix.lib.core;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
public class TCLogger {

    private static final String TAG = "ZentaTix";

    private static volatile TCLogger INSTANCE = null;

    private TCLogger() {
        super();
    }

    public static TCLogger getInstance() {
        if (INSTANCE == null) {
            synchronized (TCLogger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCLogger();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * @param message, text to log
     * @param level,   an android.util.Log priority such as Log.ERROR
     */
    public void logMessage(String message, int level) {
        Log.println(level, TAG, message);
    }
}
