/*
 * Keeps a single process-wide toast slot, so each new toast cancels the previous one before
 * showing. getInstance lazily creates the one instance under the class lock. Each show method
 * clears the last toast, builds a new one and stores it, so clearToast can always cancel whatever
 * was shown last.
 */
package fr.allano.common.android.ui.toolkit;

import android.content.Context;
import android.widget.Toast;

public class ToastManager{
	
	private static ToastManager mToastManagerInstance = null;
	private Toast mCurrentToast = null;
	
	public static synchronized ToastManager getInstance()
	{
		if(mToastManagerInstance == null)
		{
			mToastManagerInstance = new ToastManager();
		}
		return mToastManagerInstance;
	}
	
	public void shortToast (Context context, int toastResId)
	{
		clearToast();
		mCurrentToast = Toast.makeText(context, toastResId, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}

    public void shortToast (Context context, String toast)
    {
        clearToast();
        mCurrentToast = Toast.makeText(context, toast, Toast.LENGTH_SHORT);
        mCurrentToast.show();
    }

	public void longToast (Context context, int toastResId)
	{
		clearToast();
		mCurrentToast = Toast.makeText(context, toastResId, Toast.LENGTH_LONG);
		mCurrentToast.show();
	}

    public void longToast (Context context, String toast)
    {
        clearToast();
        mCurrentToast = Toast.makeText(context, toast, Toast.LENGTH_LONG);
        mCurrentToast.show();
    }

	/**
	 * delay is in seconds: 2 or less gives a short toast and anything longer gives a long one, so
	 * a delay of 3 picks LENGTH_LONG.
	 */
	public void bestDurationToast (Context context, String toast, int delay)
	{
		if (2 >= delay) shortToast(context, toast);
		else longToast(context, toast);
	}
	
	public void shortQuantityToast(Context context, int toastResId, int quantity)
	{
		// The quantity is passed twice, once to choose the plural form and once as its format
		// argument.
		shortToast(context, context.getResources().getQuantityString(toastResId, quantity, quantity));
	}
	
	public void clearToast() {
		// Cancels the last toast shown; nothing happens before the first one.
		if (mCurrentToast != null) mCurrentToast.cancel();
	}
	
	private void prepareCurrentToast(Context context, int duration)
	{
		if (mCurrentToast == null)
		{
			mCurrentToast = Toast.makeText(context, null, duration);
		}
		else mCurrentToast.cancel();
	}
}
