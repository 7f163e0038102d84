/*
 * Builds and drives the settings screen. onCreatePreferences only stores the configuration and
 * chooses the preferences file; every onResume rebuilds the tree through populatePreferences,
 * removing entries the operator disables and relabeling or removing the service entry according to
 * provisioning status. onPreferenceTreeClick sends each click, by key, to a screen launcher, a
 * dialog, the service activation path or wipeMessages. Activation calls the bound service
 * directly, or starts it and waits in mHandler for the connected message. Turning the trash off
 * goes through mChangeListener, which lets wipeMessages decide whether the change is kept.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.activity.PINCodeSetup;

/**
 * Settings screen based on the support library {@link PreferenceFragmentCompat}.
 * Main Menu "Settings"
 *
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    private static final String TAG = Application.getApplicationTag() + "-" + PreferencesFragment.class.getSimpleName();

    Configuration mConf;

    /**
     * Root of the preference tree currently shown; null until the first populatePreferences, then
     * emptied and refilled on each resume.
     */
    PreferenceGroup mRoot = null;

    boolean mSelfChange = false;

    /**
     * Handler attached to the activation / deactivation service command
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the connected status triggers activation, and other messages are ignored. The
            // service reference is read again here because it was null when startService was
            // called.
            if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
                IMainService iService = VVMApplication.getIService();
                activateService(iService);
            }
        }
    };

    /**
     * Called by wipeMessages only after the user confirms and the matching messages are marked
     * deleted; it is not called on cancel or when nothing matched.
     */
    private interface WipeMessagesCallback {
        void onMessagesWiped();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Only the configuration is stored here, and the settings file it reads is chosen. The
        // preference tree is built in populatePreferences on each resume, so it reflects the
        // current operator settings and provisioning status.
        mConf = VVMApplication.getConfiguration();
        getPreferenceManager().setSharedPreferencesName(Configuration.PREFERENCES_NAME);
    }

    void populatePreferences() {

        // Emptying the old tree before inflating the XML again keeps repeated resumes from adding
        // every preference a second time.
        if (mRoot != null)
            mRoot.removeAll();
        addPreferencesFromResource(R.xml.preferences);
        mRoot = getPreferenceScreen();

        // Destroy the trash preferences depending on the operator settings
        if (! mConf.isOperatorEnabled("trash")) {
            // The search goes into nested groups, so these keys are found inside categories too; a
            // key that is not present is ignored.
            seekAndDestroyPreference(getString(R.string.settings_key_enable_trash), mRoot);
            seekAndDestroyPreference(getString(R.string.settings_key_delete_trash_messages), mRoot);
        }

        // Destroy the favorite category depending on the operator settings
        if (! mConf.isOperatorEnabled("favorites")) {
            seekAndDestroyPreference(getString(R.string.settings_key_display_favorite), mRoot);
        }

        // Prompt for wiping the trash when it gets disabled
        Preference trashPref = mRoot.findPreference(getString(R.string.settings_key_enable_trash));
        if (trashPref != null) {
            // Only the trash toggle gets the change listener, which can reject the new value.
            trashPref.setOnPreferenceChangeListener(mChangeListener);
        }

        Preference servicePref = mRoot.findPreference(getString(R.string.settings_key_deactivate_service));
        // According to the provisioning status, display the text
        // on the service activation button
        if (servicePref != null) {
            // READY and NEW offer deactivation and PROVISIONED offers activation; every other
            // status removes the entry, so it cannot be tapped. activateService chooses its
            // direction from the same status, so the label and the action always match.
            switch (SubscribingStatus.get().getCurrentLocalStatus()) {
                case READY:
                case NEW:
                    servicePref.setTitle(R.string.settings_deactivate_service_title);
                    servicePref.setSummary(R.string.settings_deactivate_service_summary);
                    break;
                case PROVISIONED:
                    servicePref.setTitle(R.string.settings_activate_service_title);
                    servicePref.setSummary(R.string.settings_activate_service_summary);
                    break;
                default:
                    seekAndDestroyPreference(getString(R.string.settings_key_deactivate_service), mRoot);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Navigation navigation = (Navigation) this.getActivity();
        if (navigation.getSupportActionBar() != null) {
            navigation.getSupportActionBar().setTitle(R.string.parameters);
            navigation.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Rebuilding on every resume reflects a provisioning status that changed while another
        // screen was showing.
        populatePreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        mSelfChange = true;
        // Each recognized key is handled here and reported as consumed with true; any other key
        // goes to the base implementation.
        boolean ret = true;
        if (getString(R.string.settings_key_greeting).equals(preference.getKey())) {
            launchGreeting();
        }
        else if (getString(R.string.settings_key_pin_code).equals(preference.getKey())) {
            launchPINCode();
        }
        else if (getString(R.string.settings_key_deactivate_service).equals(preference.getKey())) {
            handleServiceActivation();
        }
        else if (getString(R.string.settings_key_delete_trash_messages).equals(preference.getKey())) {
            // Targets only messages tagged trash; the count also requires the CLEAN sync state.
            wipeMessages("trash",null);
        }
        else if (getString(R.string.settings_key_delete_all_messages).equals(preference.getKey())) {
            // A null tag applies no filter, so every message is counted and marked.
            wipeMessages(null,null);
        }
        else if (getString(R.string.settings_key_user_guide).equals(preference.getKey())) {
            launchUserGuide();
        }
        else if (getString(R.string.settings_key_about).equals(preference.getKey())) {
            showAboutDialog();
        }
        else {
            ret = super.onPreferenceTreeClick(preference);
        }
        mSelfChange = false;
        return ret;
    }

    /**
     * Launching the greeting fragment
     */
    private void launchGreeting() {

        ((Navigation) getActivity()).addContent(new GreetingFragment());
    }

    /**
     * Launching the PIN code setup
     */
    private void launchPINCode() {

        Intent PINCodeIntent = new Intent();
        PINCodeIntent.setClass(getActivity(), PINCodeSetup.class);
        startActivity(PINCodeIntent);
    }

    private void handleServiceActivation() {

        // If the service is already available, activation happens immediately; otherwise
        // startService gets mHandler, whose connected message later calls activateService.
        IMainService iService = VVMApplication.getIService();
        if (iService != null) {
            activateService(iService);
        }
        else {
            VVMApplication.startService(mHandler);
        }
    }

    private void activateService(IMainService iService) {
        if (iService != null) {
            SubscribingStatus.ProvisioningStatus status = SubscribingStatus.get().getCurrentLocalStatus();
            // PROVISIONED leads to an activation request, and any other status to a deactivation
            // request. Example: READY gives activate=false and the deactivation toast.
            boolean activate = SubscribingStatus.ProvisioningStatus.PROVISIONED == status;
            try {
                iService.changeActivationStatus(null,activate);
                // The toast and the ongoing-change flag are set only when the remote call did not
                // throw.
                ToastManager.getInstance().shortToast(getActivity(), activate ? R.string.settings_toast_activation_request_sent: R.string.settings_toast_deactivation_request_sent);
                // Tell the service that changing status is locked...
                VVMApplication.getConfiguration().activationChangeOngoing(true);
            } catch (RemoteException rex) {
                // A RemoteException is logged only in debug builds, and the status is not locked.
                if (Application.DEBUG)
                    Log.d(TAG, "Service::changeActivationStatus - remote exception:\n"+rex.getMessage());
            }
        }
    }

    /**
     * Returns true when nothing matches, without showing a dialog, so the change listener accepts
     * the change. Otherwise it shows a confirmation and returns false at once, before the user
     * answers. The count query also requires SYNC equal to the CLEAN ordinal, while the confirmed
     * update filters on TAG only.
     */
    boolean wipeMessages(final String tag, final WipeMessagesCallback cb) {
        Cursor cur = getActivity().getContentResolver().query(
                VVMProvider.Messages.CONTENT_URI,
                new String[] { "_id" },
                tag == null ? null : "TAG=\"" + tag + "\" AND SYNC=" + fr.allano.vvmandroid.storage.Message.SyncState.CLEAN.ordinal(),
                null,
                null);
        // A null cursor counts as zero matches. The cursor is closed right after counting because
        // only the row count is used.
        int count = (cur == null) ? 0 : cur.getCount();
        if (cur != null) {
            cur.close();
        }
        if (count == 0)
            return true; // Nothing to do, avoid bothering the user with a confirmation dialog

        int msg = ("trash" == tag) ? R.string.confirm_messages_wipe_trash_dialog_body : R.string.confirm_messages_wipe_all_dialog_body;
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_messages_wipe_dialog_title)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm_messages_wipe_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mark the matching messages as deleted
                                ContentValues cv = new ContentValues();
                                // Rows stay in the provider; only their SYNC column is set to the
                                // DELETED value.
                                cv.put("SYNC", fr.allano.vvmandroid.storage.Message.SyncState.DELETED.value());
                                int count = getActivity().getContentResolver().update(VVMProvider.Messages.CONTENT_URI, cv, tag == null ? null : "TAG=\"" + tag + "\"", null);
                                // Confirm the deletion to the user
                                if (count > 0) {
                                    // The toast is shown only if the update changed at least one
                                    // row.
                                    ToastManager.getInstance().shortToast(getActivity(), R.string.settings_toast_messages_deleted);
                                }
                                if (cb != null) {
                                    cb.onMessagesWiped();
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.confirm_messages_wipe_dialog_no, null)
                .show();
        // When reached from the trash toggle, this false rejects the new value, so the toggle
        // keeps its old value even if the user then confirms the wipe.
        return false;
    }

    /**
     * Launching the user guide
     */
    private void launchUserGuide() {

        ((Navigation) getActivity()).addContent(new UserGuideFragment());
    }

    private void showAboutDialog() {

        // The about text is a format string, and the build string resource fills its placeholder.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_dialog_about_title)
                .setMessage(getString(R.string.about_dialog_about_text, getResources().getString(R.string.app_build)))
                .setPositiveButton(R.string.about_dialog_done_btn, null)
                .show();
    }

    /**
     * Depth-first search through root and its nested groups for the first preference that is not a
     * group and has the key; that preference is removed from its direct parent, and the result of
     * the removal is returned. Group keys are never compared. Example: a key inside a category is
     * found by recursing into that category, and the category's removePreference is called.
     */
    private boolean seekAndDestroyPreference(String prefKey, PreferenceGroup root) {

        int count = root.getPreferenceCount();
        Preference pref = null;
        for (int idx = 0; idx < count; idx++) {
            pref = root.getPreference(idx);
            if (pref instanceof PreferenceGroup) {
                if (seekAndDestroyPreference(prefKey, (PreferenceGroup) pref)) {
                    return true;
                }
            }
            else if (prefKey.equals(pref.getKey())) {
                return root.removePreference(pref);
            }
        }
        return false;
    }

    /**
     * Returning false rejects the new value. A rejection is possible only when the trash toggle is
     * turned off and wipeMessages shows its dialog; enabling it, or disabling it with no matching
     * messages, is accepted at once.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if (getString(R.string.settings_key_enable_trash).equals(preference.getKey())
            		&& Boolean.FALSE.equals(newValue)) {
            	// Prompt for a deletion of the Trash and its contents
            	return wipeMessages("trash", new WipeMessagesCallback() {
            		@Override
            		public void onMessagesWiped() {
            			// Nothing to do
            		}
            	});
            }
            return true;
        }
    };
}
