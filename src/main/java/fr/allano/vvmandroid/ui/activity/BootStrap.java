package fr.allano.vvmandroid.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import fr.allano.common.android.tools.HTTPLicenseManager;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.PermissionsUtils;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Launcher: checks the storage and the permissions, asks the platform for the provisioning status
 * when it is unknown, registers the client, waits for the service, then opens the tutorial (NUT)
 * or the main screen (Navigation).
 */
public class BootStrap extends AppCompatActivity {

    private SubscribingStatus.ProvisioningStatus mStatus;

    private ProgressDialog mWaitDialog;

    /**
     * Routes once the service is bound.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED) {
                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                }
                route();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Application.isExternalStorageAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bootstrap_error_dialog_title)
                    .setMessage(R.string.bootstrap_error_storage_absent)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(R.string.bootstrap_error_dialog_continue_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions();
                        }
                    })
                    .setNegativeButton(R.string.bootstrap_error_dialog_exit_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            requestPermissions();
        }
    }

    /**
     * Asks for the permissions the application needs and has not been granted yet.
     */
    private void requestPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (!PermissionsUtils.hasReadPhoneStatePermission(this)) {
            missing.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!PermissionsUtils.hasSendSmsPermission(this)) {
            missing.add(Manifest.permission.SEND_SMS);
            missing.add(Manifest.permission.RECEIVE_SMS);
        }
        if (!PermissionsUtils.hasReadContactPermission(this)) {
            missing.add(Manifest.permission.READ_CONTACTS);
        }
        if (!PermissionsUtils.hasWriteStoragePermission(this)) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (missing.isEmpty()) {
            start();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PermissionsUtils.PERMISSION_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsUtils.PERMISSION_REQUEST_READ_CONTACTS) {
            // The application runs with what was granted.
            start();
        }
    }

    /**
     * Reads the provisioning status (a STATUS SMS is sent when it is unknown), registers the client
     * with the licence server while registration is needed, then waits for the service.
     */
    private void start() {
        mStatus = SubscribingStatus.get().getCurrentStatus();

        final Configuration conf = VVMApplication.getConfiguration();
        if (conf.needRegistration()) {
            new HTTPLicenseManager(null, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                    conf.getLicenseServerUrl()).start();
        }

        if (VVMApplication.getIService() == null) {
            mWaitDialog = ProgressDialog.show(this, getString(R.string.bootstrap_wait_dialog_title),
                    getString(R.string.bootstrap_wait_dialog_msg), true, false);
            VVMApplication.startService(mHandler);
        } else {
            route();
        }
    }

    /**
     * Opens the tutorial after an install or an update, or while the mailbox is new; the main
     * screen otherwise.
     */
    private void route() {
        final boolean tutorial = Application.appFreshInstall() || Application.appUpdated()
                || mStatus == SubscribingStatus.ProvisioningStatus.NEW;
        Intent intent = new Intent(this, tutorial ? NUT.class : Navigation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
