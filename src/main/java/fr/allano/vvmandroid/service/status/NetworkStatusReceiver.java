/*
 * Starts MainService on any broadcast received while the active network is connected, marking the
 * start intent with the NETWORK_CONNECTED extra.
 */
package fr.allano.vvmandroid.service.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.allano.vvmandroid.service.MainService;

public class NetworkStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// if online, start the main service
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetInfo = cm.getActiveNetworkInfo();
		// Null means no active network, so it is checked before isConnected; in either case, and
		// when the network is not connected, nothing is started.
		if (mNetInfo != null && mNetInfo.isConnected()) {
			Intent srvIntent = new Intent(context, MainService.class);
			srvIntent.putExtra(NETWORK_CONNECTED, true);
			context.startService(srvIntent);
		}
	}

	// broadcast parameter name for network status
	public final static String NETWORK_CONNECTED = "NetworkStatusReceiver_Connected";

}
