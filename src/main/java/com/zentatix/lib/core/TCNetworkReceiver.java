package com.zentatix.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Follows the device's connectivity and tells the rest of the SDK about it through local
 * broadcasts: "TCNotification: Internet Up" and "Internet Down" when the connection comes and
 * goes, "Internet Changed" when the kind of connection changes.
 */
public class TCNetworkReceiver extends BroadcastReceiver {

    private final Context appContext;
    /**
     * Null until the connectivity has been read once, so the first reading is always announced.
     */
    private volatile Boolean connected = null;
    private volatile String connectionType = "";

    public TCNetworkReceiver(Context context) {
        super();
        appContext = context.getApplicationContext();
    }

    /**
     * Starts following connectivity changes and announces the current state.
     */
    public void registerReceiver() {
        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateState();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateState();
    }

    /**
     * @return Returns true while the device has a connected network.
     */
    public boolean isConnected() {
        return connected != null && connected;
    }

    /**
     * @return Returns the type of the connected network ("WIFI", "MOBILE", or the type name of
     * another kind), or "" when there is none.
     */
    public String getConnectionType() {
        return connectionType;
    }

    private void updateState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        boolean nowConnected = info != null && info.isConnected();
        String nowType = nowConnected ? typeOf(info) : "";

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
        if (connected == null || connected != nowConnected) {
            connected = nowConnected;
            lbm.sendBroadcast(new Intent(nowConnected ? "TCNotification: Internet Up" : "TCNotification: Internet Down"));
        }
        if (!nowType.equals(connectionType)) {
            connectionType = nowType;
            lbm.sendBroadcast(new Intent("TCNotification: Internet Changed"));
        }
    }

    private static String typeOf(NetworkInfo info) {
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                return info.getTypeName() != null ? info.getTypeName() : "OTHER";
        }
    }
}
