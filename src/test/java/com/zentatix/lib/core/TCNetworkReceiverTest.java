/*
 * Records the Internet Up, Down and Changed local broadcasts the SDK's network receiver sends as
 * the test switches the shadow network, and checks the connection type it stores.
 */
package com.zentatix.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zentatix.lib.TCPredefinedVariables;
import com.zentatix.lib.TCTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * What the network receiver the app's tracker registered announces as the connectivity changes.
 */
public class TCNetworkReceiverTest extends TCTestCase {

    private final List<String> notifications = new ArrayList<>();

    @Test
    public void announcesUpDownAndChangesOfConnection() {
        // Starts on Wi-Fi before the recorder exists, so the first recorded change is a drop from
        // a connected state.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the shared prefix, so expectations read as plain event
                // names.
                notifications.add(intent.getAction().substring("TCNotification: ".length()));
            }
        };
        IntentFilter filter = new IntentFilter("TCNotification: Internet Up");
        filter.addAction("TCNotification: Internet Down");
        filter.addAction("TCNotification: Internet Changed");
        lbm.registerReceiver(recorder, filter);

        setNetwork(-1);
        assertEquals(Arrays.asList("Internet Down", "Internet Changed"), take());
        setNetwork(-1);
        // A second disconnect with nothing changed sends no notification.
        assertEquals(Collections.emptyList(), take());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(Arrays.asList("Internet Up", "Internet Changed"), take());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi to mobile stays connected, so only Changed arrives, and the stored connection
        // variable reads MOBILE.
        assertEquals(Collections.singletonList("Internet Changed"), take());
        assertEquals("MOBILE", TCPredefinedVariables.getInstance().getData("#TC_CONNEXION#"));
    }

    /**
     * Returns what arrived since the last call and empties the list, so each assertion sees one
     * switch's notifications.
     */
    private List<String> take() {
        List<String> taken = new ArrayList<>(notifications);
        notifications.clear();
        return taken;
    }
}
