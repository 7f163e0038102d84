/*
 * Relaunches the owning activity when file-scheme storage is unmounted, then shows an error dialog
 * there. register and unregister guard the broadcast receiver with a flag, so calling either twice
 * does nothing. The receiver starts an intent for the activity's own class that carries a marker
 * extra. intentHook, given the intent the activity receives, shows the dialog when that extra is
 * present, and cancelling the dialog finishes the activity.
 */
package fr.allano.common.android.ui.toolkit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;

import fr.allano.vvmandroid.R;

import java.util.UUID;

public class MediaUnmountActivityGroupKiller {
	/**
	 * The extra key is a random UUID made each time the class loads, so only intents built here in
	 * the same process carry it.
	 */
	static final String EXTRA_MEDIA_UNMOUNTED = UUID.randomUUID().toString();
	final FragmentActivity mActivity;
	private boolean mRegistered = false;
	private AlertDialog mDialog;
	private final IntentFilter mFilter;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent self = new Intent();
			self.setClass(mActivity, mActivity.getClass());
			self.putExtra(EXTRA_MEDIA_UNMOUNTED, true);
			context.startActivity(self);
		}
	};
	
	public MediaUnmountActivityGroupKiller(FragmentActivity activity) {
		mActivity = activity;
		mFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		// Unmount broadcasts carry a file-scheme data URI, and a filter with no data scheme would
		// not match them.
		mFilter.addDataScheme("file");
	}
	
	public void register() {
		if ( !mRegistered ) {
			mActivity.registerReceiver(mReceiver, mFilter);
			mRegistered = true;
		}
	}
	
	public void unregister() {
		if ( mRegistered ) {
			
			mActivity.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
	}
	public boolean hasMediaUnMountExtra( Intent intent ) {
		return intent.hasExtra(EXTRA_MEDIA_UNMOUNTED);
	}
	
	public void intentHook( Intent intent ) {
		if( hasMediaUnMountExtra(intent)) {
			showDialog();
        }
	}
	
	public void showDialog() {
		// An existing dialog is reused rather than stacked. Any exception while building or
		// showing it is printed and leaves mDialog null.
		if( mDialog == null) {
			try {
				mDialog = new AlertDialog.Builder(mActivity)
	        	.setTitle(R.string.bootstrap_error_dialog_title)
	        	.setMessage(R.string.bootstrap_error_storage_absent)
	        	.setIcon(android.R.drawable.ic_dialog_alert)
	        	.setCancelable(true)
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				mActivity.finish();
	    				destroyDialog();
	    			}
	    		})    			
	        	.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mDialog != null) {
				mDialog.setOwnerActivity(mActivity);
			}
		}
	}

	public void destroyDialog() {
		if ( mDialog != null && mActivity != null && !mActivity.isFinishing() ) {
			try {
				mDialog.dismiss();
				mDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
