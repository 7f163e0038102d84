package fr.allano.vvmandroid.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.ui.activity.BootStrap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Class providing access to application configuration.
 */
public class Configuration {

    public static final String FEATURE_TRASH = "trash";
    public static final String FEATURE_FAVORITES = "favorites";
    /**
     * Every stored setting lives in this file, and its name is derived from the application tag.
     * Changing the tag means earlier values are read from a new, empty file.
     */
    public static final String PREFERENCES_NAME = Application.getApplicationTag() + "-UI-PreferencesFragment";
    /**
     * Only the features listed here start disabled. Any other name is reported as enabled by
     * isOperatorEnabled().
     */
    public static final String[] FEATURES_LIST = {FEATURE_TRASH, FEATURE_FAVORITES};
    public static final int MAX_NAME_LENGTH = 18;
    public static final String LONG_NAME_INSTEAD = "...";
    /**
     * Fractions of playback, from 0.0 at the start to 1.0 at the end.
     */
    public static final float THRESHOLD_MEDIA_START = 0.0f;
    public static final float THRESHOLD_MEDIA_END = 1.0f;
    private static final String PREFERENCE_KEY_PINCODE_SET = "preference_key_pincode_set";
    private static final String PREFERENCE_KEY_DONT_SYNCHRONIZE_MESSAGES = "preference_key_dont_synchronize_messages";
    public static final String PREFERENCE_KEY_LICENSE_CHECK_NEEDED = "preference_key_license_check_needed";
    private static final String PREFERENCE_KEY_HUAWEI_PROTECTED_APP = "preference_key_huawei_protected_app";
    public static final String PREFERENCE_KEY_UPDATE_AVAILABLE = "preference_key_update_available";
    private static final String PREFERENCE_KEY_BOUYGUES_ASK_MINOR = "preference_key_bouygues_ask_minor";
    private static final String PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE = "preference_key_ongoing_activation_change";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final HashMap<String, Boolean> mFeatures = new HashMap<String, Boolean>();
    private final boolean mGroupByContact = false;
    private final long mSoonDeletedThreshold;

    /**
     * Package-private: instances are created only from within this package.
     */
    Configuration(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        int soonDeletedDays;
        Resources resources = mContext.getResources();
        soonDeletedDays = resources.getInteger(R.integer.operator_soon_deleted_marker_threshold);
        // The cast to long comes before the multiplications, so the day-to-millisecond conversion
        // runs in long arithmetic. For example, 7 days gives 7 * 24 * 60 * 60 * 1000 = 604,800,000
        // ms. In int arithmetic, anything above 24 days would overflow.
        mSoonDeletedThreshold = (long) soonDeletedDays * 24 * 60 * 60 * 1000;

        // Operator features start disabled until setOperatorEnabled() turns them on.
        for (String s : FEATURES_LIST) {
            mFeatures.put(s, false);
        }
    }

    /**
     * Register a preference change listener on the preferences.
     *
     * @param listener the listener in charge of handling preference change
     */
    public void registerPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Get a boolean setting from the preferences using specified key or a default key as fall-back.
     * If the setting was not set yet, a default value will be returned.
     *
     * @param key    the key inside the preferences that identifies the requested value
     * @param defKey the key containing the default value to use if the setting is not set
     * @return the setting or default value
     */
    private boolean getBoolUserSetting(int key, int defKey) {
        Resources res = mContext.getResources();
        // Both the preference key and its default are resource ids. The default is used only while
        // the key has never been written.
        return mPreferences.getBoolean(res.getString(key), res.getBoolean(defKey));
    }

    /**
     * Get a boolean setting from the preferences using specified key or a default value given as a
     * boolean fall-back.
     * If the setting was not set yet, a default value will be returned.
     *
     * @param key    the key inside the preferences that identifies the requested value
     * @param defVal the default value to use if the setting is not set
     * @return the setting or default value
     */
    private boolean getBoolUserSetting(int key, boolean defVal) {
        Resources res = mContext.getResources();
        return mPreferences.getBoolean(res.getString(key), defVal);
    }

    /**
     * Set a boolean value in the preferences using the specified key.
     *
     * @param key key used to store the value in the preferences
     * @param val value to assign
     */
    private void setBoolUserSetting(int key, boolean val) {
        SharedPreferences.Editor editor = mPreferences.edit();
        Resources res = mContext.getResources();
        // commit() is synchronous; its boolean result is ignored.
        editor.putBoolean(res.getString(key), val).commit();
    }

    /**
     * Get a String setting from the preferences using specified key or a default key as fall-back.
     * If the setting was not set yet, a default value will be returned.
     *
     * @param key    the key inside the preferences that identifies the requested value
     * @param defKey the key containing the default value to use if the setting is not set
     * @return the setting or default value
     */
    private String getStringUserSetting(int key, int defKey) {
        Resources res = mContext.getResources();
        return mPreferences.getString(res.getString(key), res.getString(defKey));
    }

    /**
     * Check if the specified key exists in the preferences.
     *
     * @param key resource id of the preference key
     * @return true if the preferences contain the key
     */
    private boolean containsStringUserSetting(int key) {
        Resources res = mContext.getResources();
        // Only checks whether the key is present, whatever type of value it holds.
        return mPreferences.contains(res.getString(key));
    }

    /**
     * Keeps track of all operators enabled features.
     */
    /* package */
    void setOperatorEnabled(String feature) {
        // A null feature is ignored. Any other name is stored, even one missing from
        // FEATURES_LIST.
        if (feature != null) {
            mFeatures.put(feature, true);
        }
    }

    /**
     * Check if the specified feature is enabled.
     *
     * @param featureName name of the feature
     * @return true if the feature is enabled or unknown, otherwise returns false
     */
    public boolean isOperatorEnabled(String featureName) {
        Boolean isEnabled = mFeatures.get(featureName);
        // A name absent from the map, including null, counts as enabled. Only FEATURES_LIST
        // entries start out disabled.
        return isEnabled == null ? true : isEnabled.booleanValue();
    }

    /**
     * Check if the specified feature is enabled by the user.
     *
     * @param featureName name of the feature
     * @return true if the user enabled the feature
     */
    public boolean isUserEnabled(String featureName) {
        // Only the trash feature has a user switch. Every other name, including null, is reported
        // as enabled.
        if (FEATURE_TRASH.equals(featureName)) {
            return getBoolUserSetting(R.string.settings_key_enable_trash, R.bool.settings_default_enable_trash);
        } else {
            return true;
        }
    }

    /**
     * Return the URL of the server containing applications updates.
     *
     * @return the URL of the update server
     */
    public String getUpdateServerUrl() {
        return mContext.getString(R.string.operator_update_server_url);
    }

    public String getRemoteConfigurationUrl() {
        return mContext.getString(R.string.operator_remote_configuration_server_url);
    }

    public String getLicenseServerUrl() {
        return mContext.getString(R.string.license_count_server_url);
    }

    /**
     * Should messages be grouped by sender.
     *
     * @return true if grouping is enabled, false otherwise
     */
    public boolean groupMessages() {
        return getBoolUserSetting(R.string.settings_key_group_messages, R.bool.settings_default_group_messages);
    }

    /**
     * Should new voicemails messages be automatically played when downloaded. And if yes, should
     * all new messages be played or only one.
     *
     * @return the autoplayback mode
     */
    public AutoPlaybackMode autoPlayback() {
        // An unrecognised or missing stored value becomes NEVER (see AutoPlaybackMode.fromString).
        return AutoPlaybackMode.fromString(getStringUserSetting(R.string.settings_key_automatic_playback,
                R.string.settings_default_automatic_playback));
    }

    /**
     * Should the user be warned on UI when deleting unread messages ?
     *
     * @return should warn indeed
     */
    public boolean warnUnreadMsgDeletion() {
        return getBoolUserSetting(R.string.settings_key_message_deletion_warning,
                R.bool.settings_default_message_deletion_warning);
    }

    /**
     * Should the contact picture be displayed for contact ?
     *
     * @return should picture be used
     */
    public boolean showContactPicture() {
        return getBoolUserSetting(R.string.settings_key_display_picture, R.bool.settings_default_display_picture);
    }

    /**
     * Should the UI show indicators around message that are soon to be deleted ?
     *
     * @return should display the indicator
     */
    public boolean showSoonDeletedIndicator() {
        // Constant result; no preference is consulted.
        return true;
    }

    /**
     * Should the UI show indicators around message that are marked as favorite ?
     *
     * @return should display the indicator
     */
    public boolean showFavoriteIndicator() {
        // Constant result; no preference is consulted.
        return false;
    }

    /**
     * If the smart phone is capable of using the in-built speaker
     * during a call, the default state should it be active.
     *
     * @return true if the speakerphone should be on
     */
    public boolean speakerPhoneOn() {
        return getBoolUserSetting(R.string.settings_key_speakerphone, R.bool.settings_default_speakerphone);
    }

    /**
     * Set if the smart phone is in "speakerphone" mode or not.
     *
     * @param enable true to turn the speakerphone on
     */
    public void speakerPhoneOn(boolean enable) {
        setBoolUserSetting(R.string.settings_key_speakerphone, enable);
    }

    /**
     * Should user be notified of new messages.
     *
     * @return notifications enabled
     */
    public boolean notificationsEnabled() {
        return true;
    }

    /**
     * Should system vibrate when notifying the user of new messages.
     *
     * @return vibration enabled
     */
    public boolean notificationVibrate() {
        return getBoolUserSetting(R.string.settings_key_notification_vibrate,
                R.bool.settings_default_notification_vibrate);
    }

    public boolean notificationLed() {
        return getBoolUserSetting(R.string.settings_key_notification_led, R.bool.settings_default_notification_led);
    }

    /**
     * Transforms the default notification sound in a valid URI.
     */
    /* package */
    void ensureDefaultNotificationSound() {

        // Runs only while no sound is stored, so a value already saved by the user is never
        // replaced.
        if (!containsStringUserSetting(R.string.settings_key_notification_sound)) {
            // A default of "~" in resources means the system default notification URI is used
            // directly.
            if ("~".equals(mContext.getString(R.string.settings_default_notification_sound))) {
                mPreferences.edit()
                        .putString(mContext.getString(R.string.settings_key_notification_sound),
                                Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                        .commit();
            } else {

                // Find a valid system ringtone
                String selection[] = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.IS_NOTIFICATION};

                // Generating restriction
                String selectedCriteria = MediaStore.Audio.Media.IS_NOTIFICATION + "=\"1\" AND "
                        + MediaStore.Audio.Media.TITLE + "=\""
                        + mContext.getString(R.string.settings_default_notification_sound) + "\"";

                // Searches internal audio that is flagged as a notification and whose title equals
                // the configured default name.
                Cursor result = mContext.getContentResolver()
                        .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, selection, selectedCriteria, null, null);

                // Return the first valid entry if any
                if (result != null && result.getCount() > 0) {
                    result.moveToFirst();
                    // When several tones share the title, only the first row returned is used.
                    long id = result.getLong(result.getColumnIndex(MediaStore.Audio.Media._ID));
                    Uri selectedTone = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            Long.toString(id));
                    mPreferences.edit()
                            .putString(mContext.getString(R.string.settings_key_notification_sound), selectedTone.toString())
                            .commit();
                    result.close();
                } else if (result != null) {
                    result.close();
                }
            }
        }
    }

    /**
     * Get the sound configured to be played to alert the user of new vvm.
     *
     * @return the notification sound URI, empty if none is set
     */
    public Uri getNotificationSound() {
        // Called on every read, so the media query runs again each time until a sound has been
        // stored.
        ensureDefaultNotificationSound();
        // The key's presence is checked first, so the resource default given here is not what
        // normally gets returned.
        return containsStringUserSetting(R.string.settings_key_notification_sound) ?
                Uri.parse(getStringUserSetting(R.string.settings_key_notification_sound,
                        R.string.settings_default_notification_sound)) :
                Uri.parse("");
    }

    /**
     * Tells if an activation change is ongoing.
     */
    public boolean activationChangeOngoing() {
        return mPreferences.getBoolean(PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, false);
    }

    /**
     * Sets the value telling if an activation change is ongoing.
     */
    public void activationChangeOngoing(boolean activationOngoing) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_ONGOING_ACTIVATION_CHANGE, activationOngoing).commit();
    }

    /**
     * Tell if the service is activated.
     *
     * @return always true
     */
    public boolean serviceActivated() {
        return true;
    }

    /**
     * Returns the icon resource id for the informative status bar notifications.
     *
     * @return resource id
     */
    public int getNotificationIconId() {
        return R.drawable.notification;
    }

    /**
     * Returns the icon resource id for the error status bar notifications.
     *
     * @return resource id
     */
    public int getErrorNotificationIconId() {
        return R.drawable.error_notification;
    }

    /**
     * Get the pending intent associated with the specific notification id instance.
     *
     * @param notificationID id of the notification
     * @return pending intent opening the BootStrap activity
     */

    public PendingIntent getNotificationIntent(int notificationID) {

        // Each notificationID is used as the request code, so different ids yield distinct
        // PendingIntents instead of sharing one.
        return PendingIntent.getActivity(mContext, notificationID, new Intent(mContext, BootStrap.class),
                Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Check whether the PIN code is set in the conf or not.
     *
     * @return true if set
     */
    public boolean pinCodeSet() {
        return mPreferences.getBoolean(PREFERENCE_KEY_PINCODE_SET, false);
    }

    /**
     * Set the status of the pin code being set (or not) in the conf.
     */
    public void pinCodeSet(boolean set) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_PINCODE_SET, set).commit();
    }

    /**
     * @return user last password change time
     */
    public long pinCodeLastSet() {
        // Read from the service configuration, not from this class's preferences.
        return VVMApplication.getServiceConfiguration().getLongParameter("last_password_change");
    }

    /**
     * Check if a message should be considered as soon deleted.
     *
     * @param message the message to check
     * @return true if the message is soon deleted
     */
    public boolean isSoonDeleted(Message message) {
        // A message tagged "favorites" is never soon-deleted, whatever its lifetime.
        if (FEATURE_FAVORITES.equals(message.getTag())) {
            // Favorite messages cannot be soon-deleted
            return false;
        }
        // Cutoff = now + operator threshold. With a 7-day threshold, a message whose proper
        // lifetime ends 3 days from now falls below the cutoff and is soon-deleted. One ending 10
        // days from now is not.
        long soonDeletedThreshold = System.currentTimeMillis() + mSoonDeletedThreshold;
        // If the message will be deleted before the operator threshold, it is considered as soon-deleted
        return message.getProperLifeTime() < soonDeletedThreshold;
    }

    /**
     * Get the percentage of elapsed playing time under which a message should not be marked as read.
     *
     * @return percentage of playback to go through to before marking as read
     */
    public float getMarkReadThreshold() {
        // Returns 0.0, so no minimum share of playback is required before a message is marked as
        // read.
        return THRESHOLD_MEDIA_START;
    }

    /**
     * Sets whether a new update is available or not.
     *
     * @param available true if an update is available
     */
    public void updateAvailable(boolean available) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_UPDATE_AVAILABLE, available).commit();
    }

    public boolean updateAvailable() {
        return mPreferences.getBoolean(PREFERENCE_KEY_UPDATE_AVAILABLE, false);
    }

    /**
     * Tells whether service need re-registering
     *
     * @return true if registration is needed
     */
    public boolean needRegistration() {
        // Defaults to true, so registration is reported as needed until
        // setRegistrationNeeded(false) has been stored.
        return mPreferences.getBoolean(PREFERENCE_KEY_LICENSE_CHECK_NEEDED, true);
    }

    /**
     * Tell if service need re-registering
     *
     * @param registrationNeeded true if registration is needed
     */
    public void setRegistrationNeeded(boolean registrationNeeded) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_LICENSE_CHECK_NEEDED, registrationNeeded).commit();
    }

    /**
     * Should messages not be synchronized
     *
     * @return true if messages must not be synchronized
     */
    public boolean dontSynchronizeMessages() {
        return mPreferences.getBoolean(PREFERENCE_KEY_DONT_SYNCHRONIZE_MESSAGES, false);
    }

    /**
     * Tell if messages should not be synchronized
     *
     * @param dontSynchronize true to stop synchronizing messages
     */
    public void setDontSynchronizeMessages(boolean dontSynchronize) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_DONT_SYNCHRONIZE_MESSAGES, dontSynchronize).commit();
    }

    /**
     * Huawei protected app flag
     *
     * @return the stored flag
     */
    public boolean huaweiProtectedApp() {
        return mPreferences.getBoolean(PREFERENCE_KEY_HUAWEI_PROTECTED_APP, false);
    }

    /**
     * Set the Huawei protected app flag
     *
     * @param setHuaweiProtectedApp value to store
     */
    public void setHuaweiProtectedApp(boolean setHuaweiProtectedApp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_HUAWEI_PROTECTED_APP, setHuaweiProtectedApp).commit();
    }

    public boolean askForMinorUpdates() {
        // Defaults to true while the user has not answered.
        return mPreferences.getBoolean(PREFERENCE_KEY_BOUYGUES_ASK_MINOR, true);
    }


    public void askForMinorUpdates(boolean askForMinorUpdates) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_BOUYGUES_ASK_MINOR, askForMinorUpdates).commit();
    }

    public GreetingSystem getGreetingSystem() {
        String greetingSystem = getStringUserSetting(R.string.settings_key_greeting_system,
                R.string.settings_default_greeting_system);
        // Any value other than "normal_with_external" or "ctdg" becomes NORMAL.
        return GreetingSystem.fromString(greetingSystem);
    }

    public boolean needGroupByContact() {
        return mGroupByContact;
    }

    /**
     * Appends a timestamped line to a file in the VVM folder of the external storage.
     */
    public void generateNoteOnSD(String sFileName, String sBody) {
        try {
            // The folder is created under the external storage root when it is missing. The
            // mkdirs() result is not checked; a failure surfaces as an IOException when the file
            // is opened.
            File root = new File(Environment.getExternalStorageDirectory(), "VVM");
            if (!root.exists()) {
                root.mkdirs();
            }
            File noteFile = new File(root, sFileName);
            // Opened in append mode, so each call adds to the end of the existing file. No line
            // separator is added, so sBody must carry one if entries are to stay on separate
            // lines.
            FileWriter writer = new FileWriter(noteFile, true);
            try {
                writer.append(getCurrentTime() + "  " + sBody);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // I/O failures are only printed; the caller is not informed.
            e.printStackTrace();
        }
    }

    private static String getCurrentTime() {

        final Date date = new java.util.Date();
        // A new formatter is built on each call, because SimpleDateFormat instances are not
        // thread-safe. Milliseconds follow the seconds after a colon.
        final SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss:SSS");
        return sdf.format(date);
    }


    public static enum AutoPlaybackMode {
        NEVER, ONCE, ALWAYS;

        /**
         * The stored value is compared with the current resource strings. Anything matching
         * neither, including null, becomes NEVER.
         */
        static AutoPlaybackMode fromString(String modeStr) {
            return Application.getContext().getString(R.string.settings_automatic_playback_mode_always).equals(modeStr) ?
                    ALWAYS :
                    (Application.getContext().getString(R.string.settings_automatic_playback_mode_once).equals(modeStr) ?
                            ONCE : NEVER);
        }
    }

    public static enum GreetingSystem {
        NORMAL, NORMAL_WITHEXTERNAL, CTDG;

        static GreetingSystem fromString(String modeStr) {
            // Matched against fixed literals rather than resources. Null or any other string
            // becomes NORMAL.
            return "normal_with_external".equals(modeStr) ? NORMAL_WITHEXTERNAL : ("ctdg".equals(modeStr) ? CTDG : NORMAL);
        }
    }
}
