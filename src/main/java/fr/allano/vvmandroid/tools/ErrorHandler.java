package fr.allano.vvmandroid.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.RemoteException;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainServiceCallback;

/**
 * Handles notifying the user of errors that occurs during processing of
 * user actions.
 *
 */
public class ErrorHandler {

    private static final String TAG = Application.getApplicationTag() + "-" + ErrorHandler.class.getName();
    final Activity mActivity;
    AlertDialog mErrorDialog;
    String mErrorText;
    /** Callback in charge of handling errors. */
    final MainServiceCallback mCallback = new MainServiceCallback() {
        @Override
        public void onError(final String pErrorMessage) throws RemoteException {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Messages accumulate, separated by newlines, until closeDialog() clears the
                    // text.
                    if (mErrorText == null) {
                        mErrorText = pErrorMessage;
                    } else {
                        mErrorText += ("\n" + pErrorMessage);
                    }
                    if (mErrorDialog != null) {
                        mErrorDialog.setMessage(mErrorText);
                    }
                }
            });
        }
    };

    /**
     * Constructor.
     *
     * @param parentActivity activity on which errors are shown
     */
    public ErrorHandler(Activity parentActivity) {
        mActivity = parentActivity;
    }

    /**
     * Register as a callee to be notified of MainService events.
     *
     * @param mainService main service to be notified of
     */
    public void register(IMainService mainService) {
        // A null service is ignored, and nothing is registered.
        if (mainService != null) {
            try {
                mainService.registerToServiceUpdates(mCallback);
            } catch (RemoteException e) {
                // A RemoteException leaves the callback unregistered and is logged only in debug
                // builds.
                if (Application.DEBUG) {
                    Log.d(TAG,
                            "MainService.registerToServiceUpdates RemoteException: "
                                    + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Unregister from MainService events.
     *
     * @param mainService main service this is currently registered to
     */
    public void unregister(IMainService mainService) {
        if (mainService != null) {
            try {
                mainService.unregisterFromServiceUpdates(mCallback);
            } catch (RemoteException e) {
                if (Application.DEBUG) {
                    Log.d(TAG,
                            "MainService.unregisterFromServiceUpdates RemoteException: "
                                    + e.getLocalizedMessage());
                }
            }
            // The null check runs on the calling thread, while the dismissal itself is posted to
            // the UI thread.
            if (mErrorDialog != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                    }
                });
            }
        }
    }

    /**
     * Close the current dialog box showing the errors, if any.
     */
    void closeDialog() {
        // The accumulated text is cleared even when the dialog cannot be dismissed because the
        // activity is finishing.
        mErrorText = null;
        // When the activity is finishing, the dialog reference is kept and no dismiss is
        // attempted.
        if (mActivity != null && !mActivity.isFinishing() && mErrorDialog != null) {
            try {
                mErrorDialog.dismiss();
                mErrorDialog = null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
