/*
 * Keeps one binding to MainService for the process. startService binds with BIND_AUTO_CREATE
 * unless a binding exists or is pending. The inner connection stores the binder and the service
 * when connected and sends SERVICE_STATUS_CONNECTED to the most recent handler. stopService
 * unbinds and clears the stored references, and the mConnected and mConnecting flags keep it from
 * binding twice.
 */
package fr.allano.vvmandroid.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainService;

public class VVMLooper {

	public final static String TAG = Application.getApplicationTag() + "-InnerLooper";
	private final static int MSG_LAUNCH_SERVICE = 5;
	private final static int MSG_SHUTDOWN_SERVICE = 42;
	
	private Handler mHandler = null;
	
    final StwServiceConnection mServiceConnection = new StwServiceConnection();
    
	/**
	 * The handler is stored before the guard, so a call made while bound or pending only changes
	 * who hears of the next connection.
	 */
	public void startService(Handler handler) {
		mHandler = handler;

		if (mServiceConnection.mConnected || mServiceConnection.mConnecting) {
			return;
		}

		// Set before bindService so that calls made before onServiceConnected arrives return
		// early.
		mServiceConnection.mConnecting = true;
		Application.getContext().bindService(new Intent(Application.getContext(), MainService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}
	
	/** Ends the binding to MainService: the next startService binds again. */
	public void stopService() {
		if (mServiceConnection.mConnected || mServiceConnection.mConnecting) {
			Application.getContext().unbindService(mServiceConnection);
			mServiceConnection.mConnecting = false;
			// Called directly because unbindService does not deliver onServiceDisconnected; it
			// clears mConnected and both references.
			mServiceConnection.onServiceDisconnected(null);
		}
	}
	
    public IMainService getIService() {
        return mServiceConnection.mIService;
    }
    
    public MainService getService() {
        return mServiceConnection.mService;
    }

    final class StwServiceConnection implements ServiceConnection {
        IMainService mIService;
        MainService mService;
        boolean mConnected = false;
        boolean mConnecting = false;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Application.DEBUG)
                Log.v(TAG, "Service disconnected");
            mConnected = false;
            mIService = null;
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (Application.DEBUG)
                Log.v(TAG, "Service connected");
            mConnected = true;
            mConnecting = false;
            // The cast to MainService.ServiceBinder holds only for a service running in this
            // process; any other binder type throws ClassCastException.
            mIService = (MainService.ServiceBinder) binder;
            mService = ((MainService.ServiceBinder) binder).getService();

            // Report that the service has booted.
            if (VVMLooper.this.mHandler != null) {
                Message ack = VVMLooper.this.mHandler.obtainMessage();
                ack.what = VVMApplication.SERVICE_STATUS_CONNECTED;
                VVMLooper.this.mHandler.sendMessage(ack);
            }
        }
    }
}
