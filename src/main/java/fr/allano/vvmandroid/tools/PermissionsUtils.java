/*
 * Static checks that each report whether one runtime permission is currently granted to the given
 * context, by comparing ContextCompat.checkSelfPermission with PERMISSION_GRANTED. The results are
 * boxed Boolean but always hold true or false, never null.
 */
package fr.allano.vvmandroid.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {


    public static Boolean hasReadContactPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS)== PackageManager.PERMISSION_GRANTED;
    }

    public static Boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED;
    }
    public static Boolean hasWriteStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
    }

    public static Boolean hasSendSmsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS)== PackageManager.PERMISSION_GRANTED;
    }

    public static Boolean hasReadPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code tied to the contacts permission; its value is 1.
     */
    public static final int PERMISSION_REQUEST_READ_CONTACTS = 1;
}
