/*
 * Keeps one counter of started activities, raised by onActivityStarted and lowered by
 * onActivityStopped, while the other lifecycle callbacks do nothing. The two broadcasts go out
 * only on the moves between zero and one, through LocalBroadcastManager on the application
 * context.
 */
package com.zentatix.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Counts the started activities of the application and tells the SDK when the application comes
 * to the foreground ("TCNotification: Starting SDK", first activity started) and when it leaves it
 * ("TCNotification: Stopping SDK", last activity stopped).
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TCLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final Context appContext;
    private int startedActivities = 0;

    public TCLifeCycleCallbacks(Context applicationContext) {
        super();
        // Keeping the application context, not the one passed in, keeps no activity alive through
        // this long-lived callback.
        appContext = applicationContext.getApplicationContext();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Moving from A to B runs A started (0 to 1, broadcast), B started (1 to 2), A stopped (2
        // to 1), so only B's stop (1 to 0) broadcasts.
        if (startedActivities == 1) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("TCNotification: Starting SDK"));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop with no matching start, such as one for an activity started before registration,
        // leaves the count at zero and sends nothing.
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("TCNotification: Stopping SDK"));
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
