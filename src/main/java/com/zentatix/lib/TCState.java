/*
 * Holds SDK-wide runtime state as a lazily created singleton: the location-availability flag, the
 * battery hysteresis state and a time-seeded random generator. setApplicationContext must run
 * first, because it stores the application context that every local broadcast uses. It also reads
 * the initial battery level and registers for system battery changes and local SDK and internet
 * notifications. onReceive starts or stops battery tracking and TCLocation on SDK start and stop,
 * and refreshes TCPredefinedVariables on internet events. It treats any other action as a battery
 * change. Location and battery changes are broadcast locally only on transitions, and coordinates
 * and battery level are stored in TCPredefinedVariables.
 */
package com.zentatix.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zentatix.lib.core.ITCEventListener;
import com.zentatix.lib.core.TCLogger;

import java.util.Random;

/**
 * This is the global state of the ZentaTix. It is here we keep the states and get predefined Variables.
 */
public class TCState extends BroadcastReceiver implements ITCEventListener {
    /**
     * It is seeded with the current time at construction; seedRandom can reseed it for a
     * repeatable sequence.
     */
    private final Random randomizer;
    @SuppressLint("StaticFieldLeak")
    private static volatile TCState INSTANCE = null;
    private volatile Context appContext;
    /**
     * This changes only through locationUnavailable and setLongitudeLatitude, which broadcast only
     * when it flips.
     */
    private Boolean locationAvailable;
    private TCLifeCycleCallbacks lifeCycleCallbacks;
    /**
     * This holds one of the two battery action strings and starts as available; it is the memory
     * for the low/available hysteresis in onReceive.
     */
    private String batteryState;
    private TCLocation locationDelegate;

    Boolean blockHTTPHitOperations;

    private TCState() {
        super();
        randomizer = new Random(System.currentTimeMillis());
        seedRandom(System.currentTimeMillis());
        this.locationAvailable = false;
        this.batteryState = "TCNotification: Battery Available";
        this.blockHTTPHitOperations = false;

    }

    /**
     * Init of the state
     *
     * @param applicationContext, App Context
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setApplicationContext(Context applicationContext) {
        // lifeCycleCallbacks must exist before registerBroadcastReceiver runs, since that method
        // skips lifecycle registration when it is null; after the first call appContext is set, so
        // repeat calls do nothing.
        if (appContext == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lifeCycleCallbacks = new TCLifeCycleCallbacks(applicationContext);
            }
            registerBroadcastReceiver(applicationContext);
        }
    }

    /**
     * GetInstance
     *
     * @return Returns the TCState instance
     */
    public static TCState getInstance() {
        if (INSTANCE == null) {
            synchronized (TCState.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCState();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * This method sets the generation of our (pseudorandom) sequence.
     *
     * @param seed, seed of the generator
     */
    public void seedRandom(long seed) {
        randomizer.setSeed(seed);
    }

    /**
     * Returns a random unsigned int.
     *
     * @return Returns a random positive int.
     */
    public int getRandomUnsignedInt() {
        // The bound is exclusive, so results range from 0 to Integer.MAX_VALUE - 1 and are never
        // negative.
        return randomizer.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Send location unavailable broadcast
     */
    public void locationUnavailable() {
        // Nothing is sent if location was already unavailable, so repeated calls produce a single
        // broadcast.
        if (locationAvailable) {
            locationAvailable = false;
            Intent notification = new Intent("TCNotification: LocationUnavailable");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notification);
        }
    }

    /**
     * Send location available broadcast
     *
     * @param lon, lon of user
     * @param lat, lat of user
     */
    public void setLongitudeLatitude(double lon, double lat) {
        // Coordinates are stored on every fix, but "LocationAvailable" is sent only on the first
        // fix after an unavailable period.
        TCPredefinedVariables.getInstance().setLongitudeLatitude(lon, lat);
        if (!locationAvailable) {
            locationAvailable = true;
            Intent notification = new Intent("TCNotification: LocationAvailable");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notification);
        }
    }

    /**
     * @return Returns whether the location is available or not
     */
    public Boolean isLocationAvailable() {
        return locationAvailable;
    }

    /**
     * Returns Longitude value
     *
     * @return longitude
     */
    public double getLongitude() {
        double longitude = 0;
        // The first call only fetches the TCLocation delegate and returns 0 without reading the
        // stored value. If getInstance returned null for lack of permission, each call retries and
        // returns 0.
        if (locationDelegate == null) {
            locationDelegate = TCLocation.getInstance(appContext);
        } else {
            String longitudeS = TCPredefinedVariables.getInstance().getData("#TC_LONGITUDE#");

            if (longitudeS != null && !longitudeS.isEmpty()) {
                // A missing or empty stored value leaves 0, and a non-numeric one makes
                // Double.valueOf throw NumberFormatException out of this method.
                longitude = Double.valueOf(longitudeS);
            }
        }
        return longitude;
    }

    /**
     * Returns Latitude value
     *
     * @return latitude
     */
    public double getLatitude() {
        double latitude = 0;
        if (locationDelegate == null) {
            // This follows the same first-call rule as getLongitude: it returns 0 until the
            // delegate exists.
            locationDelegate = TCLocation.getInstance(appContext);
        } else {
            String latitudeS = TCPredefinedVariables.getInstance().getData("#TC_LATITUDE#");

            if (latitudeS != null && !latitudeS.isEmpty()) {
                latitude = Double.valueOf(latitudeS);
            }
        }
        return latitude;
    }


    /**
     * Treat any action
     *
     * @param context, App Context
     * @param intent,  contains action triggered
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();
        if (intentName != null) {
            switch (intentName) {
                case "TCNotification: Starting SDK":
                    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
                    // battery state to the default branch straight away.
                    appContext.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (locationDelegate != null) {
                        locationDelegate.startListeningToLocation();
                    }
                    break;
                case "TCNotification: Internet Changed":
                    TCPredefinedVariables.getInstance().setLocalConnexion();
                    break;
                case "TCNotification: Internet Up":
                    TCPredefinedVariables.getInstance().initIP();
                    break;
                case "TCNotification: Internet Down":
                    // Carries no battery data
                    break;
                case "TCNotification: Stopping SDK":
                    // Only the system battery registration is removed; the LocalBroadcastManager
                    // registrations stay, so a later "Starting SDK" still arrives.
                    appContext.unregisterReceiver(this);
                    if (locationDelegate != null) {
                        locationDelegate.stopListeningToLocation();
                    }
                    break;
                default:
                    // Battery level changes
                    try {

                        // Any action not matched above lands here and is read as a battery intent.
                        // Level over scale is computed as a float and truncated, e.g. level 45
                        // with scale 200 gives 22.5, stored as 22.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                        level = (int) (((float) level / scale) * 100.0f);
                        TCPredefinedVariables.getInstance().addData("#TC_BATTERY_LEVEL#", "" + level);
                        Intent notification;
                        // Hysteresis: the state turns low at 15 or less only while available, and
                        // turns available at 30 or more only while low. For example, 15 goes low,
                        // 20 stays low and 30 returns to available, so 16 to 29 never toggles it.
                        if (level <= 15 && batteryState.equals("TCNotification: Battery Available")) {
                            notification = new Intent("TCNotification: Low Battery");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notification);
                            if (locationDelegate != null) {
                                locationDelegate.onLowBattery();
                            }
                            batteryState = "TCNotification: Low Battery";
                        } else if (level >= 30 && batteryState.equals("TCNotification: Low Battery")) {
                            notification = new Intent("TCNotification: Battery Available");
                            batteryState = "TCNotification: Battery Available";
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(notification);
                            if (locationDelegate != null) {
                                locationDelegate.onBatteryAvailable();
                            }
                        }
                    } catch (Exception e) {
                        TCLogger.getInstance().logMessage("Battery Info Error: " + e.getMessage(), Log.ERROR);
                    }
                    break;
            }
        }
    }

    private void getInitialBatteryLevel(Context context) {
        // A null receiver registers nothing and returns the current sticky battery intent, giving
        // a level before the first broadcast arrives.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            level = (int) (((float) level / scale) * 100.0f);
            TCPredefinedVariables.getInstance().addData("#TC_BATTERY_LEVEL#", "" + level);
        }
    }


    /**
     * Start receiving updates
     *
     * @param context, App Context
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerBroadcastReceiver(Context context) {
        // appContext is set first, which makes this a one-time initialization.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            getInitialBatteryLevel(context);
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Activity lifecycle callbacks can only be registered on an Application, so other
            // context types are just logged.
            if (context.getApplicationContext() instanceof Application) {
                if (lifeCycleCallbacks != null) {
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifeCycleCallbacks);
                }
            } else {
                TCLogger.getInstance().logMessage("NOT instanceof Application", Log.DEBUG);
            }
            // These local notifications travel in-process through LocalBroadcastManager, separate
            // from the system battery registration above.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.registerReceiver(this,
                    new IntentFilter("TCNotification: Internet Up"));
            lbm.registerReceiver(this,
                    new IntentFilter("TCNotification: Internet Down"));
            lbm.registerReceiver(this,
                    new IntentFilter("TCNotification: Internet Changed"));
            lbm.registerReceiver(this,
                    new IntentFilter("TCNotification: Stopping SDK"));
            lbm.registerReceiver(this,
                    new IntentFilter("TCNotification: Starting SDK"));
        }
    }

}
