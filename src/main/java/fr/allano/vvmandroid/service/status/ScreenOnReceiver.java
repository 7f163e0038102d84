/*
 * Turns a screen-on broadcast into a MainService start carrying the SCREEN_ON extra, then
 * unregisters itself, so later screen-on events are ignored until it is registered again.
 */
package fr.allano.vvmandroid.service.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Receiver for screen on events.
 * 
 */
public class ScreenOnReceiver extends BroadcastReceiver {

	private static final String TAG = VVMApplication.getApplicationTag();
	
	/**
	 * Broadcast intent field name for screen on information.
	 */
	public final static String SCREEN_ON = "Screen_On";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Application.DEBUG) {
			Log.d(TAG, "ScreenOnReceiver.onReceive()");
		}

		Intent srvIntent = new Intent(context, MainService.class);
		srvIntent.putExtra(SCREEN_ON, true);
		context.startService(srvIntent);
		// This runs after the service start and expects a receiver registered through
		// registerReceiver, which makes each registration fire only once.
		context.unregisterReceiver(this);
	}
}
