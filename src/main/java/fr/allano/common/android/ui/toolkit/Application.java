package fr.allano.common.android.ui.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zentatix.lib.R;

/**
 * A generic implementation of an {@link android.app.Application}.
 */
public abstract class Application
    extends android.app.Application
{

    /*********************************************************************************************
     * Application version constants.
     * Exposing the version code, name, major and minor is our updating mechanism's key element.
     ********************************************************************************************/
    public static final int APP_VERSION_ABSENT = -1;
    /**
     * Key, in the SHARED_PREFS_NAME file, for the last version code synchronized; when it is
     * absent, the install counts as fresh.
     */
    private static final String PREFERENCE_APP_VERSION = "app_version";


    /*********************************************************************************************
     * Application version fields.
     * Exposing the version code, name, major and minor is our updating mechanism's key element.
     ********************************************************************************************/
    protected static int mVersionCode;
    protected static String mVersionName;
    protected static String mName;
    protected static int mMajor;
    protected static int mMinor;

    /**
     * The applications log tag - use to trace debug traces in external debug tools.
     */
    protected static String mApplicationTag = "STW";


    /**
     * The preferences file name. (!) Don't modify for the in-place update to work.
     */
    private static final String SHARED_PREFS_NAME = Application.class.getName() + ".preferences";

    /**
     * The Application Context - allow the {@link Application} class to act as a singleton.
     */
    protected static Context mContext = null;

    // ==============================================================================================
    // Local members // =============================================================================
    // ==============================================================================================

    /**
     * Whether the application is debuggable.
     */
    public static boolean DEBUG = false;


    /**
     * Create the {@link Application} context.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Runs before mContext is assigned, so subclass code here cannot use getContext() or
        // getSharedPreferences().
        setupApplicationTag();

        // Must be assigned before getSharedPreferences() below, which dereferences mContext.
        mContext = this;

        /**
         * Extract the package information, especially the version code & name.
         * This data is used for in-place auto-update mechanism.
         */
        try
        {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int flags = this.getPackageManager().getApplicationInfo(this.getPackageName(), 0).flags;
            mName = getString(info.applicationInfo.labelRes); // the application MUST HAVE an application label in its Manifest
            mVersionCode = info.versionCode;
            mVersionName = info.versionName;
            // DEBUG is true only when the debuggable bit is set in the manifest application flags.
            Application.DEBUG = ApplicationInfo.FLAG_DEBUGGABLE == (flags & ApplicationInfo.FLAG_DEBUGGABLE);
        }
        catch( PackageManager.NameNotFoundException e )
        {
            // This should never happen (because the package name is taken from getPackageName());
            // workaround : ensure that a version code always exists.
            mName = getString(R.string.app_name);
            // Fallback values, so the version split and the update checks below still have a name
            // and code to work with.
            mVersionCode = 1;
            mVersionName = "1.0";
        }

        // break the version name into it's components (major & minor)
        String[] versions = TextUtils.split(mVersionName, "\\.");
        // For example, "2.15.3" gives major 2 and minor 15, and later parts are ignored. An empty
        // name gives no parts, so neither field is assigned.
        if( versions.length > 0 )
        {
            // parse the major
            try
            {
                mMajor = Integer.parseInt(versions[0]);
            }
            catch( NumberFormatException e )
            {
                // A non-numeric major such as "beta" becomes 1.
                mMajor = 1;
            }

            // A name with no dot, such as "3", leaves mMinor at its current value, which is 0 on a
            // first run.
            if( 1 < versions.length )
            {
                // parse the minor
                try
                {
                    mMinor = Integer.parseInt(versions[1]);
                }
                catch( NumberFormatException e )
                {
                    mMinor = 0;
                }
            }
        }

        // onCreate never writes this key, so the value logged is the one from the last
        // synchronizeStoredVersionCode() call.
        final int storedVersion = Application.getSharedPreferences().getInt(PREFERENCE_APP_VERSION, APP_VERSION_ABSENT);

        // Display a log message to retrieve app build information on demand
        final String appBuild = mContext.getString(fr.allano.vvmandroid.R.string.app_build);
        // These strings come from the vvmandroid R class, not from the toolkit R imported above.
        Log.i(getApplicationTag(), mContext.getString(fr.allano.vvmandroid.R.string.about_dialog_about_text, appBuild));

        Log.i(
                getApplicationTag(),
                "[build:" + appBuild + "]\n"
                + "[debug:" + DEBUG + "]\n"
                + "version check:\n"
                + "\t - running version = " + mVersionCode + "\n"
                + "\t - stored version  = " + storedVersion + "\n"
                + "\t - update          = " + Boolean.toString(Application.appUpdated()) + "\n"
                + "\t - fresh-install   = " + Boolean.toString(Application.appFreshInstall()));
    }

    /**
     * Called from onCreate before any logging and before mContext is set.
     */
    protected abstract void setupApplicationTag();


    /**
     * @return true if the application was updated (compared to last version the user has launched)
     *         DEBUG: we assume application code and version code are correctly set up before using the application.
     */
    public static boolean appUpdated()
    {
        final int storedVersion = Application.getSharedPreferences().getInt(PREFERENCE_APP_VERSION, APP_VERSION_ABSENT);
        // if the preference does not exists yet, it's not an application update but more of an application install.

        return (mVersionCode > storedVersion && APP_VERSION_ABSENT != storedVersion);
    }

    /**
     * @return true if the application is a fresh install
     */
    public static boolean appFreshInstall()
    {
        final int storedVersion = Application.getSharedPreferences().getInt(PREFERENCE_APP_VERSION, APP_VERSION_ABSENT);

        // This stays true on every launch until synchronizeStoredVersionCode() first runs.
        return APP_VERSION_ABSENT == storedVersion;
    }

    /**
     * Set the stored version code to the running version so that appUpdated returns false until the next update.
     */
    public static void synchronizeStoredVersionCode()
    {
        // commit() writes synchronously; its success result is not checked.
        Application.getSharedPreferences().edit().putInt(PREFERENCE_APP_VERSION, mVersionCode).commit();
    }

    /**
     * Return the application preferences. Used to save the last version code of the application.
     * 
     * @return The shared preferences.
     */
    public static SharedPreferences getSharedPreferences()
    {
        // Requires onCreate to have run, because mContext is null before that.
        return mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the application name specified in the AndroidManifest file.
     * 
     * @return The application name
     */
    public static String getName()
    {
        return mName;
    }

    /**
     * Gets the application version code.
     * 
     * @return The application version code specified in the AndroidManifest file.
     */
    public static int getVersionCode()
    {
        return mVersionCode;
    }

    /**
     * Gets the application version name.
     * 
     * @return the application version name specified in the AndroidManifest file.
     */
    public static String getVersionName()
    {
        return mVersionName;
    }

    /**
     * Application can act as a singleton as it provides the Context object.
     * 
     * @return the application context.
     */
    public static Context getContext()
    {
        return mContext;
    }

    public static boolean isExternalStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static Uri getResourceUri(int resoureId)
    {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(mContext.getPackageName())
            .path(Integer.toString(resoureId))
            .build();
    }

    /**
     * @return the major version extracted from the version name.
     * @see Application#getVersionCode()
     */
    public static int getVersionMajor()
    {
        return mMajor;
    }

    /**
     * @return the minor version extracted from the version name.
     * @see #getVersionCode()
     */
    public static int getVersionMinor()
    {
        return mMinor;
    }

    /**
     * Get the application's log tag string. Use to trace debug traces in external debug tools.
     * 
     * @return The log tag.
     */
    public static String getApplicationTag()
    {
        return mApplicationTag;
    }
}
