package com.zentatix.lib.core;

import android.content.Context;

/**
 * A part of the SDK that starts listening to its notifications once it is given the application
 * context.
 */
public interface ITCEventListener {

    /**
     * Start receiving updates
     *
     * @param context, App Context
     */
    void registerBroadcastReceiver(Context context);
}
