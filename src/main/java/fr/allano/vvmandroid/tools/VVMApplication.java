/*
 * Application subclass that keeps the app's shared state in static fields, which other code reads
 * through static accessors. onCreate builds the Configuration and ServiceConfiguration objects and
 * initializes TagCo. When appUpdated() reports true, it notifies MainService and deletes a
 * leftover update.apk. It then ensures a default notification sound, starts the MainService
 * binding through the shared VVMLooper and records the private directory path. Fields set in
 * onCreate stay null until it runs. checkStorage compares free external space with a configured
 * minimum and may switch on read-only mode.
 */
package fr.allano.vvmandroid.tools;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.service.config.ServiceConfiguration;
import fr.allano.vvmandroid.storage.VVMProvider;

import java.io.File;

public class VVMApplication extends Application {

    /**
     * Value VVMLooper puts in Message.what to tell the handler given to startService that the
     * binding to MainService is up.
     */
    public static final int SERVICE_STATUS_CONNECTED = 99;

    /**
     * Result codes of checkStorage; missing storage and a StatFs failure both give
     * STORAGE_ERROR_ABSENT.
     */
    public static final int STORAGE_OK = 0;
    public static final int STORAGE_ERROR_ALMOST_FULL = 1;
    public static final int STORAGE_ERROR_FULL = 2;
    public static final int STORAGE_ERROR_ABSENT = 3;

    /**
     * Application's configuration handler.
     */
    static Configuration mConfiguration = null;
    
    private static ServiceConfiguration mServiceConfiguration = null;
    /**
     * One looper for the whole process, created when the class loads, so every startService call
     * shares the same binding state.
     */
    private static VVMLooper mInnerLooper = new VVMLooper();
    
    private static boolean mOfflineMode = false;

    /**
     * checkStorage only ever sets this to true, on zero free space; clearing it needs
     * readOnlyMode(false).
     */
    private static boolean mReadOnlyMode = false;
    
    private static boolean mHasStartSync = true;
    private static String mInternalPath = null;

    @Override
    public void onCreate() {
        super.onCreate();

        mConfiguration = new Configuration(mContext);
        mServiceConfiguration = new ServiceConfiguration(mContext);
        TagCo.init(mContext);

        if (appUpdated()) {
            // Tell the service that the application has been updated
            MainService.appUpdate();

            File apk = new File(VVMProvider.EXTERNAL_STORAGE_PATH + "/update.apk");
            if (apk.exists()) {
                if (DEBUG) Log.i(mApplicationTag, "Cleaning existing update file " + apk.getAbsolutePath());
                
                // Purge previously downloaded APK version
                apk.delete();
            }
        }

        mConfiguration.ensureDefaultNotificationSound();
        
        // With a null handler, nothing is notified when this first binding completes.
        mInnerLooper.startService(null);
        
        // Private directory for the application's internal files
        mInternalPath = mContext.getDir(".sw-vvm", Context.MODE_PRIVATE).getAbsolutePath();
    }
    
    @Override
    protected void setupApplicationTag() {
        // Get the log tag from the resources.
        mApplicationTag = this.getResources().getString(R.string.log_prefix);
    }

    public static boolean hasStartSync() {
        return mHasStartSync;
    }

    public static void setStartSync(boolean hasStartSync) {
        mHasStartSync = hasStartSync;
    }
    
    public static Configuration getConfiguration() {
        return mConfiguration;
    }
    
    public static ServiceConfiguration getServiceConfiguration() {
        return mServiceConfiguration;
    }
    
    /**
     * The handler replaces the stored one even when already bound, but the connected message goes
     * out only on the next onServiceConnected.
     */
    public static void startService(Handler serviceHandler) {
        mInnerLooper.startService(serviceHandler);
    }
    
    /**
     * Null until the binding completes, and null again after shutDownService.
     */
    public static IMainService getIService() {
        return mInnerLooper.getIService();
    }
    
    public static MainService getService() {
        return mInnerLooper.getService();
    }

    public static void shutDownService() {
        mInnerLooper.stopService();
    }
    
    public static boolean offlineMode() {
        return mOfflineMode;
    }
    
    public static void setOfflineMode(boolean offlineMode) {
        mOfflineMode = offlineMode;
    }

    public static boolean readOnlyMode() {
        return mReadOnlyMode;
    }

    public static void readOnlyMode(boolean readOnly) {
        mReadOnlyMode = readOnly;
    }
    
    public static String getInternalPath() {
        return mInternalPath;
    }

    /**
     * Synchronized on the class. Example: a storage_min_space_left of 10 gives 10485760 bytes, so
     * 5 MB free returns STORAGE_ERROR_ALMOST_FULL. Exactly 10485760 bytes also returns it, since
     * the test is <=, and 0 bytes returns STORAGE_ERROR_FULL.
     */
    public synchronized static int checkStorage() {

        int status = STORAGE_ERROR_ABSENT;
        
        if (isExternalStorageAvailable()) {
            File sdcard = Environment.getExternalStorageDirectory();
            
            long free_space = 0;
            try {
                StatFs fs = new StatFs(sdcard.getAbsolutePath());
                @SuppressWarnings("deprecation")
                long nb_blocks = fs.getAvailableBlocks();
                @SuppressWarnings("deprecation")
                int blocksize = fs.getBlockSize();
                // The product is computed as long, so it cannot overflow int: 1,000,000 blocks of
                // 4096 bytes is 4,096,000,000, above the int range.
                free_space = nb_blocks * blocksize;
            } catch (IllegalArgumentException iae) {
                if (DEBUG) Log.e(VVMApplication.mApplicationTag, "Could not StatFs external storage!\n"
                                + iae.getMessage());
                // A path that StatFs rejects counts as absent storage.
                return STORAGE_ERROR_ABSENT;
            }
            
            // Zero free bytes forces read-only mode. Otherwise the configured minimum in megabytes
            // is read, and a non-numeric parameter makes Long.parseLong throw
            // NumberFormatException out of this method.
            if (0 == free_space) {
                readOnlyMode(true);
                status = STORAGE_ERROR_FULL;
            } else {
                // Retrieve the amount of free space needed.
                long min_avail_space1M = Long.parseLong(
                        getServiceConfiguration().getParameter("storage_min_space_left")) * 1024 * 1024;
    
                // If we don't have enough storage, warn
                status = (free_space <= min_avail_space1M) ? VVMApplication.STORAGE_ERROR_ALMOST_FULL
                        : VVMApplication.STORAGE_OK;
            }
        }
        
        return status;
    }
}
