package com.zentatix.lib.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Tells whether the application holds a permission.
 */
public class TCPermissions {

    /**
     * @param context,    App Context
     * @param permission, a Manifest.permission name
     * @return Returns true when the permission is granted to the application.
     */
    public static boolean checkForPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
