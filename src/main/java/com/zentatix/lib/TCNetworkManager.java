package com.zentatix.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import com.zentatix.lib.core.ITCEventListener;
import com.zentatix.lib.core.TCHTTPOperation;
import com.zentatix.lib.core.TCNetworkReceiver;

/**
 * This is the network manager that manages Triggering of tags
 */
public class TCNetworkManager extends BroadcastReceiver implements ITCEventListener {

    /**
     * Only the application context is stored, so this static reference does not hold on to an
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile TCNetworkManager INSTANCE = null;
    private volatile Context appContext;
    private TCNetworkReceiver networkReceiver;
    public final TCWaitingQueue queue;


    private TCNetworkManager() {
        super();
        queue = new TCWaitingQueue();
    }

    public static TCNetworkManager getInstance() {
        if (INSTANCE == null) {
            synchronized (TCNetworkManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCNetworkManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Check to avoid trying to trigger false link
     *
     * @param url, url string you want to trigger
     * @return Returns true or false depending on whether the URL specified is valid or not.
     */
    public static Boolean isValidURL(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Queues an HTTP operation for each valid HTTP request notification
     *
     * @param context, App Context
     * @param intent,  contains action triggered
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();
        // Only the HTTP Request action queues work. Other actions, including HTTP Response, fall
        // through without effect.
        if (intentName != null) {
            if (intentName.equals("TCNotification: HTTP Request")) {
                // A request whose URL fails validation is dropped without logging.
                if (isValidURL(intent.getStringExtra("url"))) {
                    // POSTData is null when the extra is absent.
                    String postData = intent.getStringExtra("POSTData");
                    TCHTTPOperation operation = new TCHTTPOperation(intent.getStringExtra("url"), appContext, postData);
                    // The mere presence of an "HTTPURLResponse" extra, whatever its value, sends
                    // the operation to the consent queue instead of the normal one.
                    if (intent.getStringExtra("HTTPURLResponse") != null) {
                        queue.addConsent(operation);
                    } else {
                        queue.add(operation);
                    }
                }
            }
        }
    }

    /**
     * Start the network manager
     *
     * @param context, App Context
     */
    @Override
    public void registerBroadcastReceiver(Context context) {
        // appContext doubles as the registered flag, so a second call does nothing. This receiver
        // is only registered here, so onReceive always sees appContext already set.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            networkReceiver = new TCNetworkReceiver(context);
            networkReceiver.registerReceiver();
            queue.registerBroadcastReceiver(context);
            LocalBroadcastManager.getInstance(context).registerReceiver(this,
                    new IntentFilter("TCNotification: HTTP Request"));
            LocalBroadcastManager.getInstance(context).registerReceiver(this,
                    new IntentFilter("TCNotification: HTTP Response"));
        }
    }


    /**
     * Get Network Receiver
     *
     * @return Returns the internal networkReceiver
     */
    public TCNetworkReceiver getNetworkReceiver() {
        return networkReceiver;
    }
}
