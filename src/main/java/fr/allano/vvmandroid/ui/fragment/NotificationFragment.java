/*
 * Shows the notification help screen and, on API 23 to 27 devices from two specific manufacturers,
 * a shortcut to one of their system settings screens. onCreateView renders the HTML description
 * and makes the shortcut panel visible under that device condition. onResume then shows the
 * informational dialog, sets the action bar, and fills the panel's text and button, choosing the
 * text and the target screen by manufacturer and API level. The dialog is kept in mErrorDialog so
 * onPause can dismiss it; because onResume builds a new one each time, the popup comes back
 * whenever the screen returns to the foreground.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * Notification settings screen.
 */
public class NotificationFragment extends AbstractFragment{

    /**
     * Holds the most recent dialog built by showNativeVVMDialog; null before the first resume, and
     * in onPause it is only dismissed, not cleared.
     */
    private AlertDialog mErrorDialog;

    /**
     * Made VISIBLE only by the device check in onCreateView; nothing in this class hides it again.
     */
    private LinearLayout notifParam;
    private TextView notifParamDesc;
    private Button notifParamValid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.notification_fragment, null);

        notifParam = (LinearLayout)view.findViewById(R.id.notif_param);
        notifParamDesc = (TextView)view.findViewById(R.id.notif_param_desc);
        notifParamValid = (Button) view.findViewById(R.id.notif_param_valid);

        TextView tv = (TextView)view.findViewById(R.id.notif_desc);
        // The resource text is passed through Html.fromHtml, so its markup is rendered as styled
        // text instead of shown literally.
        tv.setText(Html.fromHtml(getResources().getString(R.string.notif_desc)));
        // API level at least M (23) and below P (28), with either of the two manufacturer names
        // compared ignoring case. The outer check in onResume uses the same range and names, so
        // the panel is shown exactly on the devices whose text and button get filled in.
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) && (("huawei").equalsIgnoreCase(Build.MANUFACTURER))) ||
            ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) && (("samsung").equalsIgnoreCase(Build.MANUFACTURER)))){
            notifParam.setVisibility(View.VISIBLE);
        }

        // Sent once per view creation, not on every resume.
        TagCo.sendPageEvent("Notifications", "Notifications", "Information", "Gerez_vos_notifications");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Native VVM information popup
        showNativeVVMDialog();

        // The host activity must be a Navigation, otherwise this cast throws ClassCastException.
        Navigation navigation = (Navigation) this.getActivity();
        if (navigation.getSupportActionBar() != null) {
            navigation.getSupportActionBar().setTitle(R.string.notif);
            navigation.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Log.d(MessageConsultationFragment.TAG, "Tester _ android.os.Build.MANUFACTURER = " + android.os.Build.MANUFACTURER);
        Log.d(MessageConsultationFragment.TAG, "Tester _ Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // Each resume sets the text and replaces the button listener again, rather than stacking
        // listeners. Devices outside this range or from other manufacturers get neither text nor
        // listener.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)) {
            if (("huawei").equalsIgnoreCase(Build.MANUFACTURER)) {
                // La Protection des apps est différente en fonction de la version 6.0 ou 7.0 ou 8.0 ou 8.1
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // Version 6 Message specific (Protection des apps)
                    // API 23 only, since the range starts at M and this branch is below N: uses
                    // the M-specific text and targets the protected-apps screen by intent action.
                    notifParamDesc.setText(Html.fromHtml(getResources().getString(R.string.protection_m_param_text)));

                    notifParamValid.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // TagCo
                            TagCo.sendClickEvent("Clic_redirection", "Notifications_Parametrage", "Notif_param_valid");
                            Intent intent = new Intent();
                            intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // startActivity throws ActivityNotFoundException when nothing on the
                            // device handles the intent; the catch prints the trace so the tap
                            // does nothing instead of crashing.
                            try {
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ // Version 8 Message specific (Lancement automatique)
                    // API 26 and 27 (O and O_MR1): targets an explicit activity in the system
                    // manager package instead of an intent action.
                    notifParamDesc.setText(Html.fromHtml(getResources().getString(R.string.protection_o_param_text)));
                    notifParamValid.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // TagCo
                            TagCo.sendClickEvent("Clic_redirection", "Notifications_Parametrage", "Notif_param_valid");
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                            try {
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else {  // Version 7 Message specific (Protection des apps)
                    // Remaining case, API 24 and 25 (N and N_MR1): uses its own text but the same
                    // protected-apps intent as the API 23 branch.
                    notifParamDesc.setText(Html.fromHtml(getResources().getString(R.string.protection_no_param_text)));

                    notifParamValid.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // TagCo
                            TagCo.sendClickEvent("Clic_redirection", "Notifications_Parametrage", "Notif_param_valid");
                            Intent intent = new Intent();
                            intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            try {
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            else if (("samsung").equalsIgnoreCase(Build.MANUFACTURER)){ // Version Samsung (Chemin pour accéder au niveau de la batterie différent)
                // Below N gets the s1 text, N and above (up to 27 here) the s2 text; the two
                // conditions together cover every level in the range.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notifParamDesc.setText(Html.fromHtml(getResources().getString(R.string.permission_s1_param_text)));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notifParamDesc.setText(Html.fromHtml(getResources().getString(R.string.permission_s2_param_text)));
                }
                notifParamValid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // TagCo
                        TagCo.sendClickEvent("Clic_redirection", "Notifications_Parametrage", "Notif_param_valid");
                        Intent intent = new Intent();
                        // The package name changes at N while the activity class stays the same.
                        // The check runs at click time but gives the same result as the text
                        // choice above, so the text and the target screen always match.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.setClassName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
                        }
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK starts the target activity in its own task instead of on this
                        // activity's stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume shows the popup again.
        if (mErrorDialog != null) {
            // Dismissing here keeps the popup from staying attached to a paused screen; the null
            // check covers a pause before showNativeVVMDialog has ever run.
            mErrorDialog.dismiss();
        }
    }

    /**
     * Builds and shows the informational dialog with an HTML message and one negative button. Both
     * the cancel listener and the button listener are empty, so any of these actions just closes
     * the dialog, and because it is cancelable, back closes it too.
     */
    private void showNativeVVMDialog() {

        String errorMessage = getString(R.string.native_vvm_msg);

        // show() returns the displayed dialog, so mErrorDialog always refers to the popup
        // currently on screen, replacing the one dismissed in the previous onPause.
        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.native_vvm_info_title)
                .setMessage(Html.fromHtml(errorMessage))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setNegativeButton(R.string.bootstrap_error_dialog_continue_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        // Binds the already shown dialog to the hosting activity.
        mErrorDialog.setOwnerActivity(getActivity());
    }
}
