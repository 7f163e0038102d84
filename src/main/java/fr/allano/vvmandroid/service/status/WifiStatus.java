package fr.allano.vvmandroid.service.status;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Singleton to get wifi status
 * 
 */
@SuppressWarnings("PMD.SystemPrintln")
public final class WifiStatus {
	private static final String TAG = VVMApplication.getApplicationTag() + "-Wifi";
	private static WifiStatus mInstance = null;
	private final WifiManager wm;
	private final boolean disable_wifi;
	private boolean restart_wifi_later;

	/**
	 * Gets the instance.
	 * 
	 * @return the instance
	 */
	public static synchronized WifiStatus get() {
		if (mInstance == null) {
			mInstance = new WifiStatus();
		}
		return mInstance;
	}

	private WifiStatus() {
		wm = (WifiManager) Application.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Read once, when the singleton is built. Later changes to disable_wifi have no effect
		// while this instance lives.
		disable_wifi = VVMApplication.getServiceConfiguration()
				.getParameter("disable_wifi").equalsIgnoreCase("true");
		restart_wifi_later = false;
	}
	
	/**
	 * Disable Wifi if option is selected in configuration
	 * and wiff is enabled
	 * and it is currently connected
	 * 
	 * warning: can take several seconds
	 */
	
	public void checkDisableWifi() {
		// Wifi is switched off only when the option is set, wifi is enabled, and wifi is the
		// connected network.
		if (disable_wifi && wm.isWifiEnabled() && NetworkStatus.get().isWifi() && NetworkStatus.get().isConnected()) {
			if (Application.DEBUG) {
				Log.d(TAG, "disabling wifi");
			}
			
			// Set before disabling so that restoreWifi() turns wifi back on even if no other
			// network comes up.
			restart_wifi_later = true;
			
			// Disable wifi
			wm.disconnect();
			wm.setWifiEnabled(false);
			
			/* 
			 * Wait until it is connected with another network
			 * It takes several seconds
			 */
			for (int mLoop = 0; !NetworkStatus.get().isConnected() && (mLoop < 5); mLoop++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					if (Application.DEBUG) {
						Log.i(TAG, "Interrupted while disabling wifi");
					}
				}
			}
			
			if (Application.DEBUG) {
				if (NetworkStatus.get().isConnected()  && ! NetworkStatus.get().isWifi()) {
					// Another network available
					Log.d(TAG, "disabling wifi");
				}
			}
		}
	}

	
	/**
	 * Re-enables wifi only if checkDisableWifi() turned it off, and only once per disable.
	 */
	public void restoreWifi() {
		if (restart_wifi_later) {
			wm.setWifiEnabled(true);
			restart_wifi_later = false;
		}
		
	}

}
