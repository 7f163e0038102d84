/*
 * Hosts the app's main screen: a bottom tab bar whose selections swap fragments in the
 * activities_zone container, and an options menu that drives multi-selection on message lists. It
 * talks to the background service through IMainService, registering mCallback and the error
 * handler in onResume and unregistering them in onPause. When the service is not yet available,
 * the wanted action is stored as bit flags in mServiceRequestType and carried out by mHandler once
 * the service reports that it is connected. An update check started in onCreate stores its result
 * in the activity's private preferences, and checkUpdates reads that result to show an install
 * dialog. onResume also resets the tab, clears the badge and notification, and may prompt about
 * battery optimisation and manufacturer-specific background settings.
 */
package fr.allano.vvmandroid.ui.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import fr.allano.common.android.contacts.ContactCache;
import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.tools.update.HTTPUpdateManager;
import fr.allano.common.android.tools.update.UpdateManager;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.common.android.ui.toolkit.MediaUnmountActivityGroupKiller;
import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.AudioMonitor;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainServiceCallback;
import fr.allano.vvmandroid.service.notification.NewMessageNotification;
import fr.allano.vvmandroid.tools.ErrorHandler;
import fr.allano.vvmandroid.tools.RemoteConfiguration;
import fr.allano.vvmandroid.tools.TabSetupLoader;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.IMessageAction;
import fr.allano.vvmandroid.ui.fragment.AbstractFragment;
import fr.allano.vvmandroid.ui.fragment.GreetingFragment;
import fr.allano.vvmandroid.ui.fragment.MessageConsultationFragment;
import fr.allano.vvmandroid.ui.fragment.MessageListFragment;
import fr.allano.vvmandroid.ui.fragment.MessageListSaveFragment;
import fr.allano.vvmandroid.ui.fragment.MessagesFragment;
import fr.allano.vvmandroid.ui.fragment.MoreFragment;
import fr.allano.vvmandroid.ui.hubappli.HubAppliGetXml;
import fr.allano.vvmandroid.widget.BottomTabView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Navigation extends AppCompatActivity implements BottomTabView.OnTabChangedListener {
    /**
     * Log tag built from the application-wide tag, a dash and the fully qualified class name; used
     * by the Log.w calls and the debug notes written in onResume.
     */
    private static final String TAG = Application.getApplicationTag() + "-" + Navigation.class.getName();
    private BottomTabView mNavigationBar;
    /**
     * Keys for the latest update check result. All five are prefixed with the class simple name
     * and live in this activity's private preferences (getPreferences); mUpdateListener writes
     * them, checkUpdates reads them and onCreate wipes them.
     */
    public static final String PREF_IS_UPDATE = Navigation.class.getSimpleName() + ".preference.update";
    public static final String PREF_MAJOR_UPDATE = Navigation.class.getSimpleName() + ".preference.major_update";
    public static final String PREF_MINOR_UPDATE = Navigation.class.getSimpleName() + ".preference.minor_update";
    public static final String PREF_UPDATE_TEXT = Navigation.class.getSimpleName() + ".preference.update_text";
    public static final String PREF_UPDATE_PACKAGE = Navigation.class.getSimpleName() + ".preference.update_pkg";
    /**
     * Fragment last put into activities_zone by switchContent or addContent, or restored from
     * saved state; back handling, the menu code and the permission result all branch on its
     * runtime type.
     */
    private Fragment mContent;

    private Menu mMenu;

    /**
     * Onglet courant
     */
    private TabSetupLoader.TabInfo mCurrentTab = null;

    /**
     * Gère l'indisponibilité de la carte SD
     */
    private MediaUnmountActivityGroupKiller mKiller = null;

    /**
     * Action à effectuer une fois le service démarré
     */
    private int mServiceRequestType = 0;

    /**
     * Demande l'enregistrement aux mises à jour du service
     */
    private final int SERVICE_REQUEST_REGISTER = 1;

    /**
     * Demande la désinscription aux mises à jour du service
     */
    private final int SERVICE_REQUEST_UNREGISTER = 2;

    /**
     * Demande la synchronisation des messages avec le serveur ; s'ajoute à une demande d'inscription ou de désinscription
     */
    private final int SERVICE_REQUEST_SYNC = 4;

    /**
     * Each flag is true while its dialog is on screen and is reset by that dialog's dismiss
     * listener; onResume checks them so that repeated resumes do not stack a second copy of the
     * same prompt.
     */
    private boolean mProtectionPopup = false;
    private boolean mOptimizationPopup = false;
    private FrameLayout mActivitiesZone = null;

    /**
     * True while a message list is in multi-selection mode; onPrepareOptionsMenu shows the action
     * group only then, and back press, tab change, save, delete and cancel set it back to false.
     */
    private boolean isActionMenuEdited = false;
    /**
     * Set when a record-audio permission result arrives, because the system permission dialog
     * pauses and resumes the activity; onResume reads it to keep the current screen instead of
     * jumping back to the first tab, then clears it.
     */
    private boolean permissionDialog = false;

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    static public final int MY_PERMISSION_REQUEST_RECORD_AUDIO = 1;

    HubAppliGetXml threadRequestHubAppli = null;
    Thread threadHub = null;

    /**
     * Met à jour les préférences lorsque le listener détecte une mise à jour.
     */
    private final UpdateManager.OnUpdateAvailableListener mUpdateListener = new UpdateManager.OnUpdateAvailableListener() {
        @Override
        public void onUpdateAvailable(UpdateManager.UpdateInfos infos) {
            // commit() writes synchronously, so every value is stored before checkUpdates is
            // posted and reads them back.
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean(Navigation.PREF_IS_UPDATE, infos.isUpdate())
                    .putBoolean(Navigation.PREF_MAJOR_UPDATE, infos.isMajorUpdate())
                    .putBoolean(Navigation.PREF_MINOR_UPDATE, infos.isMinorUpdate())
                    .putString(Navigation.PREF_UPDATE_TEXT, infos.getUpdateText())
                    .putString(Navigation.PREF_UPDATE_PACKAGE, infos.getUpdatePackage().toString())
                    .commit();
            // Dialog work has to run on the main thread, whichever thread delivers this callback.
            // The check is skipped while the window lacks focus; onResume calls checkUpdates
            // again, so a stored result still gets shown later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hasWindowFocus()) {  // Si la fenêtre a le focus
                        checkUpdates();
                    }
                }
            });
        }
    };

    /**
     * Created while the activity is constructed, so its messages are handled on the main thread.
     * Only SERVICE_STATUS_CONNECTED is acted on: it replays the request stored in
     * mServiceRequestType against the now available service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
                IMainService iService = VVMApplication.getIService();
                try {
                    // The sync bit is masked off so that register or unregister can be combined
                    // with it. A value of 5 (1 | 4) gives 5 & ~4 = 1, so the callback is
                    // registered and then, since 5 & 4 is non-zero, a synchronization is
                    // triggered. A value of 4 alone matches neither case and only syncs.
                    switch (mServiceRequestType & ~SERVICE_REQUEST_SYNC) {
                        case SERVICE_REQUEST_REGISTER:
                            iService.registerToServiceUpdates(mCallback);
                            mErrorHandler.register(iService);
                            break;
                        case SERVICE_REQUEST_UNREGISTER:
                            iService.unregisterFromServiceUpdates(mCallback);
                            mErrorHandler.unregister(iService);
                            break;
                    }
                    if ((mServiceRequestType & SERVICE_REQUEST_SYNC) != 0) {
                        iService.triggerSynchronization(null);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (getString(R.string.settings_key_enable_trash).equals(key)) {
            }
        }
    };

    /**
     * Callback qui permet au service de notifier l'activité de ce qu'il fait.
     */
    private final MainServiceCallback mCallback = new MainServiceCallback() {
        @Override
        public void onSyncStart() throws RemoteException {
            // The service may call these from another thread, so the indeterminate progress
            // indicator is toggled through runOnUiThread; onSyncStart shows it and onSyncEnd hides
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressBarIndeterminateVisibility(true);
                }
            });

        }

        @Override
        public void onSyncEnd() throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressBarIndeterminateVisibility(false);
                }
            });
        }
    };

    /**
     * Registered and unregistered with the service at the same points as mCallback, whether
     * directly or through mHandler.
     */
    private final ErrorHandler mErrorHandler;

    /**
     * The error handler needs this activity, so it is built in the constructor and the field can
     * stay final.
     */
    public Navigation() {
        mErrorHandler = new ErrorHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find the bar and the
        // container.
        setContentView(R.layout.navigation_activity);
        // Built before the storage check so that onPause and onResume can call register,
        // unregister and showDialog on it in both branches.
        mKiller = new MediaUnmountActivityGroupKiller(this);

        // Without external storage only the killer dialog is shown; the tab bar, update check and
        // listeners are not set up in that case.
        if (!Application.isExternalStorageAvailable()) {  // Si la carte SD n'est pas disponible
            mKiller.showDialog();
        } else {
            // open tab from preferences
            final TabSetupLoader loader = TabSetupLoader.getInstance();
            final HashMap<Integer, TabSetupLoader.TabInfo> tabInfos = loader.getTabInfos();
            // Clamps the configured default tab into 0..size-1. With 3 tabs a default of 5 gives
            // min(5, 2) = 2, and a default of -1 gives max(-1, 0) = 0. With no tabs, min(x, -1)
            // then max gives 0, the loop below finds nothing and mCurrentTab stays null.
            final int tabIndex = Math.max(Math.min(loader.getDefaultTab(), tabInfos.size() - 1), 0);
            int index = 0;
            // Walks the map values in iteration order and keeps the one at position tabIndex;
            // index++ compares before incrementing, so the first value is position 0.
            for (final TabSetupLoader.TabInfo tab : tabInfos.values()) {
                if (index++ == tabIndex) {
                    mCurrentTab = tab;
                }
            }

            // Registers the settings listener with the application configuration.
            VVMApplication.getConfiguration().registerPreferenceChangeListener(mSettingsListener);
            // Wipes any update result left from an earlier run before a fresh check starts, so
            // checkUpdates cannot show a stale dialog.
            getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
            // Checks the configured update server; the result arrives through mUpdateListener.
            HTTPUpdateManager updater = new HTTPUpdateManager(VVMApplication.getConfiguration().getUpdateServerUrl(), mUpdateListener);
            updater.start();

            mNavigationBar = ((BottomTabView) findViewById(R.id.bottom_navigation_view));
            mNavigationBar.setOnTabChangedListener(this);

            mActivitiesZone = (FrameLayout) findViewById(R.id.activities_zone);

            // On recreation, restores the fragment saved under "activities_zone"; the first bar
            // item is then selected in either case.
            if (savedInstanceState != null) {
                mContent = getSupportFragmentManager().getFragment(savedInstanceState, "activities_zone");
            }

            // Selects the first item of the bar, whose change listener is this activity.
            mNavigationBar.setSelectedItem(0);
        }
    }

    /**
     * Pops the whole back stack first (a null name with POP_BACK_STACK_INCLUSIVE pops every
     * entry), then replaces the container without recording it, so a tab switch starts from an
     * empty history.
     */
    public void switchContent(Fragment to) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mContent = to;
        getSupportFragmentManager().beginTransaction().replace(R.id.activities_zone, to).commit();
    }

    /**
     * Unlike switchContent, keeps the existing stack and records this replace on it, so Back
     * returns to the previous fragment.
     */
    public void addContent(Fragment to) {
        mContent = to;
        getSupportFragmentManager().beginTransaction().replace(R.id.activities_zone, to).addToBackStack(null).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_RECORD_AUDIO: {
                // Read by onResume; it is set whether the permission was granted or denied.
                permissionDialog = true;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, recording is started only when the greeting screen is the current
                    // content; instanceof already rejects a null mContent.
                    if ((mContent != null) && (mContent instanceof GreetingFragment)) {
                        ((GreetingFragment) mContent).startRecord();
                    }

                } else {
                    // On denial a modal dialog explains the refusal; its text and buttons depend
                    // on whether a rationale may still be shown.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.permission_title));
                    // The permission name comes from a string resource. When a rationale may be
                    // shown, a general message with a single OK button is used.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, getResources().getString(R.string.permission_record_audio))) {
                        builder.setMessage(getResources().getString(R.string.permission_general_error)).setCancelable(true);
                        builder.setPositiveButton(getResources().getString(R.string.permission_ok), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        });
                    } else {
                        // Otherwise the system will not ask again, so the positive button leads to
                        // this app's settings page and the negative one only closes the dialog.
                        builder.setMessage(getResources().getString(R.string.permission_microphone_error)).setCancelable(true);
                        builder.setPositiveButton(getResources().getString(R.string.permission_ok), new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Opens the application details settings screen for this package
                                // through a "package:" URI.
                                final Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(myAppSettings);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.permission_nok), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        });
                    }
                    // Overrides the earlier setCancelable(true) calls, so the dialog closes only
                    // through its buttons.
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
        }
    }

    /**
     * Update dialog currently on screen, kept so that a later check can dismiss it before showing
     * a new one.
     */
    AlertDialog mUpdateDialog = null;

    /**
     * Shows an install dialog from the stored update result; nothing is shown unless the update
     * flag is true and a package URI was stored. A major update leaves a choice between installing
     * and leaving, and a minor one is offered only while the user has not opted out.
     */
    void checkUpdates() {
        final SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
        if (storage.getBoolean(PREF_IS_UPDATE, false)) {
            String pkg = storage.getString(PREF_UPDATE_PACKAGE, null);
            if (pkg != null) {
                final Uri pkgUri = Uri.parse(pkg);
                // Dismisses a previous dialog so that calls from both onResume and mUpdateListener
                // do not pile up dialogs; a failure while dismissing is only printed.
                if (mUpdateDialog != null) {
                    try {
                        mUpdateDialog.dismiss();
                        mUpdateDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Falls back to the operator text resource when no update text was stored.
                builder.setMessage(storage.getString(PREF_UPDATE_TEXT, getString(R.string.operator_update_text)));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.update_dialog_update_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the package URI to an activity that views APK files, then shuts
                        // the service down.
                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(pkgUri, "application/vnd.android.package-archive"));
                        VVMApplication.shutDownService();
                    }
                });

                // Major update: minor prompts are re-enabled for later, and the only alternative
                // to installing is closing this activity; with setCancelable(false) the dialog
                // cannot be dismissed any other way.
                if (storage.getBoolean(PREF_MAJOR_UPDATE, false)) {
                    VVMApplication.getConfiguration().askForMinorUpdates(true);
                    builder.setNegativeButton(R.string.update_dialog_exit_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    mUpdateDialog = builder.create();
                    mUpdateDialog.show();
                } else if (storage.getBoolean(PREF_MINOR_UPDATE, false)) {
                    if (VVMApplication.getConfiguration().askForMinorUpdates()) {
                        builder.setNeutralButton(R.string.update_dialog_deny_btn, null);
                        builder.setNegativeButton(R.string.update_dialog_never_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VVMApplication.getConfiguration().askForMinorUpdates(false);
                            }
                        });
                        mUpdateDialog = builder.create();
                        mUpdateDialog.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops receiving service updates while in the background. If the service is not
        // available, the unregister request replaces any pending one and runs once mHandler
        // receives the connected message.
        try {
            IMainService iService = VVMApplication.getIService();
            if (iService != null) {
                iService.unregisterFromServiceUpdates(mCallback);
                mErrorHandler.unregister(iService);
            } else {
                // Plain assignment drops a pending sync bit; synchronizeMessages below ORs it back
                // in when it runs.
                mServiceRequestType = SERVICE_REQUEST_UNREGISTER;
                VVMApplication.startService(mHandler);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Service::unregisterFromServiceUpdates - remote exception:\n" + e.getLocalizedMessage());

        }

        // Storage monitoring is dropped while paused and registered again in onResume.
        mKiller.unregister();
        // A sync is requested on leaving unless the configuration disables it or a message is open
        // in the consultation screen.
        if (!VVMApplication.getConfiguration().dontSynchronizeMessages()) {
            if (MessageConsultationFragment.getInstance() == null) {
                Log.w(TAG, "synchronizeMessages()");
                synchronizeMessages();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetches the remote configuration on every resume, before the storage check.
        RemoteConfiguration config = new RemoteConfiguration(getApplicationContext(), VVMApplication.getConfiguration().getRemoteConfigurationUrl());
        config.execute();

        if (!Application.isExternalStorageAvailable()) {  // Si la carte SD n'est pas disponible
            mKiller.showDialog();
        } else {
            // Contact data is cleared on each resume.
            ContactCache.getInstance().wipe();

            try {
                // Removes the launcher badge count through ShortcutBadger; any failure is caught
                // and printed, and in debug builds each outcome is appended to a note on the SD
                // card.
                ShortcutBadger.removeCount(getApplication());
                if (Application.DEBUG) {
                    VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger remove <br>");
                }
            } catch (Exception e) {
                if (Application.DEBUG) {
                    VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger Exception <br>");
                }
                e.printStackTrace();
            }


            // The new-message notification is cancelled whenever the activity comes to the
            // foreground.
            NewMessageNotification.cancelNotification();
            // Mirrors onPause: registers directly when the service is available, otherwise stores
            // the register request and starts the service; a RemoteException is only logged.
            try {
                IMainService iService = VVMApplication.getIService();
                if (iService != null) {
                    iService.registerToServiceUpdates(mCallback);
                    mErrorHandler.register(iService);
                } else {  // Si le service n'est pas actif
                    // The later synchronizeMessages call adds the sync bit, giving 5 when the
                    // service is still not connected.
                    mServiceRequestType = SERVICE_REQUEST_REGISTER;
                    VVMApplication.startService(mHandler);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Service::registerToServiceUpdates - remote exception:\n" + e.getLocalizedMessage());
            }


            mKiller.register();
            // The count returned by the refresh decides whether the tab is reset below.
            final int count = mNavigationBar.refresh();
            // The current screen is kept when the count is 0, a message is being consulted, a
            // permission result just arrived or GreetingFragment.getTypeDialog() is true, and the
            // permission flag is cleared. Otherwise, for example with a count of 2 and nothing
            // open, the back stack is emptied and the first tab is selected.
            if ((count == 0) || (MessageConsultationFragment.getInstance() != null) || (permissionDialog == true) || (GreetingFragment.getTypeDialog() == true)) {
                permissionDialog = false;
            } else {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mNavigationBar.setSelectedItem(0);
            }

            VVMApplication.getConfiguration().activationChangeOngoing(false);
            // Shows the update dialog if an earlier check has already stored a result.
            checkUpdates();
            // Same rule as in onPause: no sync while a message is open in the consultation screen.
            if (MessageConsultationFragment.getInstance() == null) {
                synchronizeMessages();
            }

            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Battery prompts need API 23 (M), where isIgnoringBatteryOptimizations exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The optimisation prompt runs first and sets mOptimizationPopup as soon as it
                // shows, so the manufacturer prompts below see the flag and stay hidden during the
                // same resume.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    if (!mOptimizationPopup)
                        ifPermissionIgnoreOptimizationAlert();
                }

                // Manufacturer prompts run only below API 28 (P). The first manufacturer check
                // matches API 23 and 26-27, the second API 23 and 24-27; each pair of version
                // ranges is disjoint, so at most one prompt per manufacturer can run, and a shown
                // prompt sets mProtectionPopup.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && ("huawei".equalsIgnoreCase(Build.MANUFACTURER))) {
                        if (!mProtectionPopup && !mOptimizationPopup)
                            ifHuaweiAlert1();
                    }

                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && ("huawei".equalsIgnoreCase(Build.MANUFACTURER))) {
                        if (!mProtectionPopup && !mOptimizationPopup)
                            ifHuaweiAlert2();
                    }

                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && ("samsung".equalsIgnoreCase(Build.MANUFACTURER))) {
                        if (!mProtectionPopup && !mOptimizationPopup)
                            ifSamsungAlert1();
                    }

                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && ("samsung".equalsIgnoreCase(Build.MANUFACTURER))) {
                        if (!mProtectionPopup && !mOptimizationPopup)
                            ifSamsungAlert2();
                    }
                }
            }
        }
    }

    /**
     * Offers to exempt the app from battery optimisation, but only if some activity handles the
     * request intent. The OK button calls requestIgnoreBatteryOptimization, and the dismiss
     * listener clears mOptimizationPopup.
     */
    private void ifPermissionIgnoreOptimizationAlert() {
        String title;
        String text;

        // && binds tighter than ||, so the first title and text are chosen for the first
        // manufacturer tested at any version, or for the second at API 26 and up or API 23 and
        // below; every other case gets the third title and the second text.
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || "huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            title = getResources().getString(R.string.permission_optim_title_1);
            text = getResources().getString(R.string.permission_m_text_1);
        } else {
            title = getResources().getString(R.string.permission_optim_title_3);
            text = getResources().getString(R.string.permission_m_text_2);
        }

        Intent intent = new Intent();
        String packageName = getPackageName();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));

        // The same intent is rebuilt in requestIgnoreBatteryOptimization; without a handler
        // nothing is shown and mOptimizationPopup stays false.
        if (isCallable(intent)) {
            mOptimizationPopup = true;
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(text)).setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestIgnoreBatteryOptimization();
                }
            }).setNegativeButton(R.string.permission_nok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mOptimizationPopup = false;
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
        }
    }

    /**
     * Prompts about the system's protected-apps screen. The "skipProtectedAppsMessage" flag in the
     * "ProtectedApps" preferences is shared by all four prompt methods, so ticking "don't show
     * again" on one silences all of them.
     */
    private void ifHuaweiAlert1() {
        final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // If no activity handles the intent, the flag is stored as true, so the device is not
            // queried again on later resumes.
            if (isCallable(intent)) {
                mProtectionPopup = true;
                final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
                dontShowAgain.setText(R.string.protection_m_dnsa);
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle is saved at once with apply(), which writes asynchronously;
                        // unticking sets the flag back to false.
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                // The message resource is rendered as HTML and the checkbox is the dialog's custom
                // view.
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permission_optim_title_2).setMessage(Html.fromHtml(getResources().getString(R.string.protection_m_text))).setView(dontShowAgain).setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestApplicationProtected();
                    }
                }).setNegativeButton(R.string.permission_nok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProtectionPopup = false;
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * Same prompt flow as the previous method, but the target is an explicit startup-control
     * component and OK calls requestApplicationLaunch.
     */
    private void ifHuaweiAlert2() {
        final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            if (isCallable(intent)) {
                mProtectionPopup = true;
                final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
                dontShowAgain.setText(R.string.protection_m_dnsa);
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permission_optim_title_2).setMessage(Html.fromHtml(getResources().getString(R.string.protection_m2_text))).setView(dontShowAgain).setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestApplicationLaunch();
                    }
                }).setNegativeButton(R.string.permission_nok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProtectionPopup = false;
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * Same prompt flow, aimed at a battery activity named by explicit class in one package; OK
     * opens that activity in a new task.
     */
    private void ifSamsungAlert1() {
        final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");

            if (isCallable(intent)) {
                mProtectionPopup = true;
                final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
                dontShowAgain.setText(R.string.protection_m_dnsa);
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permission_optim_title_2).setMessage(Html.fromHtml(getResources().getString(R.string.permission_s1_text))).setView(dontShowAgain).setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSamsungBattery1();
                    }
                }).setNegativeButton(R.string.permission_nok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProtectionPopup = false;
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * Same as the previous method, except that the battery activity is looked up in a different
     * package.
     */
    private void ifSamsungAlert2() {
        final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");

            if (isCallable(intent)) {
                mProtectionPopup = true;
                final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
                dontShowAgain.setText(R.string.protection_m_dnsa);
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permission_optim_title_2).setMessage(Html.fromHtml(getResources().getString(R.string.permission_s2_text))).setView(dontShowAgain).setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSamsungBattery2();
                    }
                }).setNegativeButton(R.string.permission_nok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProtectionPopup = false;
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the results to activities that accept CATEGORY_DEFAULT, as
     * startActivity requires for implicit intents; returns true when at least one matches.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Runs a fixed activity-manager start command through Runtime.exec; from API 17 the current
     * user's serial is appended after --user. An IOException from exec is ignored.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Serial number of the current user, found through reflection on Process.myUserHandle and
     * UserManager.getSerialNumberForUser. Returns an empty string if the user service is missing,
     * the serial is null or the reflection fails.
     */
    private String getUserSerial() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class[]) null);
            // myUserHandle is static, so the receiver passed to invoke is ignored; the null
            // parameter-type array means the method takes no arguments.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            // The method is looked up by the runtime class of the handle just obtained.
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    /**
     * Opens the system request to ignore battery optimisations for this package; a failure to
     * start it is printed.
     */
    public void requestIgnoreBatteryOptimization() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestBatterySettings() {
    }

    /**
     * Launches the battery activity in its own task, with MAIN and LAUNCHER the way a launcher
     * icon would; exceptions such as a missing activity are printed.
     */
    public void requestSamsungBattery2() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as the previous method, using the other package.
     */
    public void requestSamsungBattery1() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the protected-apps screen by action, matching the intent that the prompt checked with
     * isCallable.
     */
    public void requestApplicationProtected() {
        Intent intent = new Intent();
        intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the startup-control component that the matching prompt checked with isCallable.
     */
    public void requestApplicationLaunch() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Clears the new-message notification whenever the activity stops.
        NewMessageNotification.cancelNotification();
        if (isFinishing()) {
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // On the message list screens, the first Back leaves multi-selection and refreshes the
        // menu; only the next one gets the default handling. Other AbstractFragment screens handle
        // Back first, and the default runs only when their onBackPressed returns false.
        if ((mContent != null) && ((mContent instanceof MessagesFragment) || (mContent instanceof MessageListSaveFragment))) {
            if (isActionMenuEdited) {
                isActionMenuEdited = false;
                ((IMessageAction) mContent).notselectedMessage();
                invalidateOptionsMenu();
            } else {
                super.onBackPressed();
            }
        } else {
            if ((mContent != null) && (mContent instanceof AbstractFragment)) {
                if (!((AbstractFragment) mContent).onBackPressed()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Triggers a server sync at once if the service is up. Otherwise it ORs the sync bit into the
     * pending request, so an earlier register or unregister is kept, and starts the service; a
     * RemoteException is ignored.
     */
    private void synchronizeMessages() {
        try {
            IMainService iService = VVMApplication.getIService();
            if (iService != null) {
                // Synchronise le répondeur
                iService.triggerSynchronization(null);
            } else {
                mServiceRequestType |= SERVICE_REQUEST_SYNC;
                VVMApplication.startService(mHandler);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Renvoie la valeur de {@link #mServiceRequestType}.
     */
    public int getServiceRequestType() {
        return mServiceRequestType;
    }

    /**
     * Lance l'activité associée à une {@link TabSetupLoader.TabInfo}.
     *
     * @return true si une activité externe a été lancée, false sinon
     */
    public boolean startTab(final TabSetupLoader.TabInfo tab) {
        boolean tabStarted = false;
        // External tabs launch their intent and return true; the greeting tab during an
        // AudioMonitor interrupt only shows a toast, and every other tab returns false with no
        // action here.
        if (tab.isExternal()) {
            startActivity(tab.getIntent());
            tabStarted = true;
        } else if (tab.getId() == R.id.tab_greeting && AudioMonitor.getInstance().isInInterrupt()) {
            ToastManager.getInstance().shortToast(this, R.string.greeting_incall_cannot_launch_toast);
        }

        return tabStarted;
    }

    /**
     * Renvoie l'onglet courant.
     */
    public TabSetupLoader.TabInfo getCurrentTab() {
        return mCurrentTab;
    }

    public Fragment getContent() {
        return mContent;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The filter group shows only on message list screens, and the action group only there and
        // in multi-selection mode. With MessagesFragment on the read-messages list the first two
        // menu items are shown; on any other list only the second. The indices follow the item
        // order of the inflated message_menu.
        if (menu != null) {
            if ((mContent != null) && ((mContent instanceof MessagesFragment) || (mContent instanceof MessageListSaveFragment))) {
                menu.setGroupVisible(R.id.menu_filter, true);

                if (isActionMenuEdited) {
                    menu.setGroupVisible(R.id.menu_action, true);
                    if ((mContent instanceof MessagesFragment) && (((MessagesFragment) mContent).getCurrentFragment().getTypeMessage().equals(MessageListFragment.TYPE_READ_MESSAGE))) {
                        menu.getItem(0).setVisible(true);
                        menu.getItem(1).setVisible(true);
                    } else {
                        menu.getItem(0).setVisible(false);
                        menu.getItem(1).setVisible(true);
                    }
                } else {
                    menu.setGroupVisible(R.id.menu_action, false);
                }
            } else {
                menu.setGroupVisible(R.id.menu_action, false);
                menu.setGroupVisible(R.id.menu_filter, false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated once; visibility is decided in onPrepareOptionsMenu, which
        // invalidateOptionsMenu runs again after each change.
        getMenuInflater().inflate(R.menu.message_menu, menu);
        mMenu = menu;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The message actions cast mContent to IMessageAction without a check;
        // onPrepareOptionsMenu shows the filter and action groups only while a message list screen
        // is the content.
        final int id = item.getItemId();
        boolean result;

        switch (id) {
            case android.R.id.home:// Fléche
                onBackPressed();
                result = true;
                break;
            case R.id.menu_save://stockage
                // Save and delete need a non-zero selection from getSelectedMessage. After acting,
                // selection mode ends and the menu is rebuilt; with nothing selected, a long toast
                // warns instead.
                if (((IMessageAction) mContent).getSelectedMessage() != 0) {
                    ((IMessageAction) mContent).saveMessage();
                    isActionMenuEdited = false;
                    ((IMessageAction) mContent).notselectedMessage();
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(this, R.string.warning_save_message, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.menu_delete://supression
                if (((IMessageAction) mContent).getSelectedMessage() != 0) {
                    ((IMessageAction) mContent).deleteMessage();
                    isActionMenuEdited = false;
                    ((IMessageAction) mContent).notselectedMessage();
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(this, R.string.warning_delete_message, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.menu_selected://multi-sélection
                // All three selection items enter multi-selection mode; only cancel, save and
                // delete leave it.
                isActionMenuEdited = true;
                ((IMessageAction) mContent).selectedMessage();
                invalidateOptionsMenu();
                result = true;
                break;
            case R.id.menu_selected_all://tout sélectionner
                isActionMenuEdited = true;
                ((IMessageAction) mContent).selectedAllMessage();
                invalidateOptionsMenu();
                result = true;
                break;
            case R.id.menu_unselected://tout désélectionner
                isActionMenuEdited = true;
                ((IMessageAction) mContent).unselectedMessage();
                invalidateOptionsMenu();
                result = true;
                break;
            case R.id.menu_cancel://annuler
                isActionMenuEdited = false;
                ((IMessageAction) mContent).notselectedMessage();
                invalidateOptionsMenu();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onTabChanged(int id) {
        // Any tab change leaves multi-selection and calls destroy() on the outgoing
        // AbstractFragment before switchContent replaces it.
        isActionMenuEdited = false;
        if ((mContent != null) && (mContent instanceof AbstractFragment)) {
            ((AbstractFragment) mContent).destroy();
        }
        switch (id) {
            case R.id.action_messages:
                switchContent(new MessagesFragment());
                break;

            case R.id.action_save:
                MessageListSaveFragment messageListSaveFragment = new MessageListSaveFragment();
                messageListSaveFragment.setTypeMessage(MessageListFragment.TYPE_SAVE_MESSAGE);
                messageListSaveFragment.setFilterMessage(MessageListFragment.FILTER_SAVE_MESSAGE);
                messageListSaveFragment.setGroupMessage(MessageListFragment.GROUP_ALPHANUMERIC);
                switchContent(messageListSaveFragment);
                TagCo.sendPageEvent("Sauvegardes", "Sauvegardes", "Information", "Liste_messages");
                break;

            case R.id.action_gretting:
                // While AudioMonitor.isInInterrupt() is true, only a toast is shown and the
                // content is not replaced.
                if (AudioMonitor.getInstance().isInInterrupt()) {
                    ToastManager.getInstance().shortToast(this, R.string.greeting_incall_cannot_launch_toast);
                } else {
                    switchContent(new GreetingFragment());
                    TagCo.sendPageEvent("Annonce", "Annonce", "Information", "Annonce_accueil");
                }
                break;

            case R.id.action_more:
                switchContent(new MoreFragment());
                TagCo.sendPageEvent("Plus", "Plus", "Information", "Plus_accueil");
                break;
        }
        // Rebuilds the menu for the new content; an unknown id changes nothing else.
        invalidateOptionsMenu();
    }

}
