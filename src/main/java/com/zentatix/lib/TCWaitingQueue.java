package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zentatix.lib.core.ITCEventListener;
import com.zentatix.lib.core.TCHTTPOperation;
import com.zentatix.lib.core.TCNetworkReceiver;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the HTTP operations and sends them in order, one at a time on a background thread, while
 * the network receiver says the network is up. Operations queued while it is down wait for the
 * next "TCNotification: Internet Up". An operation that could not reach the collector stays at
 * the head of its queue and is tried again with the next one queued or the next Internet Up.
 * Consent operations go first and are sent even while TCState.blockHTTPHitOperations holds back
 * the others.
 */
public class TCWaitingQueue extends BroadcastReceiver implements ITCEventListener {

    private final LinkedList<TCHTTPOperation> operations = new LinkedList<>();
    private final LinkedList<TCHTTPOperation> consentOperations = new LinkedList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TCWaitingQueue");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendPending();
        }
    };

    public TCWaitingQueue() {
        super();
    }

    public void add(TCHTTPOperation operation) {
        synchronized (this) {
            operations.add(operation);
        }
        send();
    }

    public void addConsent(TCHTTPOperation operation) {
        synchronized (this) {
            consentOperations.add(operation);
        }
        send();
    }

    /**
     * Start receiving updates
     *
     * @param context, App Context
     */
    @Override
    public void registerBroadcastReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter("TCNotification: Internet Up"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        send();
    }

    private void send() {
        if (isNetworkUp()) {
            sender.execute(sendTask);
        }
    }

    private boolean isNetworkUp() {
        TCNetworkReceiver networkReceiver = TCNetworkManager.getInstance().getNetworkReceiver();
        return networkReceiver != null && networkReceiver.isConnected();
    }

    /**
     * Runs on the sender thread, the only one that removes operations.
     */
    private void sendPending() {
        TCHTTPOperation operation;
        while (isNetworkUp() && (operation = next()) != null) {
            if (!operation.execute()) {
                break;
            }
            synchronized (this) {
                if (!consentOperations.remove(operation)) {
                    operations.remove(operation);
                }
            }
        }
    }

    private synchronized TCHTTPOperation next() {
        if (!consentOperations.isEmpty()) {
            return consentOperations.getFirst();
        }
        if (!operations.isEmpty() && !TCState.getInstance().blockHTTPHitOperations) {
            return operations.getFirst();
        }
        return null;
    }
}
