/*
 * Receives the broadcast raised after a send attempt and only logs the result code the system
 * attached to it, and only when Application.DEBUG is set. The intent's action is never checked, so
 * the same handling applies to every broadcast this receiver is registered for. No state is
 * changed and nothing is retried.
 */
package fr.allano.vvmandroid.service.sms.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * BroadcastReceiver to intercept result caused by the action of sending an
 * SMS.
 * 
 */
public class ClientSmsReceiver extends BroadcastReceiver
{
    /** Logging tag */
    private static final String TAG = VVMApplication.getApplicationTag() + "-ClientSmsHandling";

    /*
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                if (Application.DEBUG)
                    Log.i(TAG, "SMS sent successfully, intent: " + intent.toString());

                break;
            case Activity.RESULT_CANCELED:
            // Cancellation and the four SmsManager error codes share one branch, so the log does
            // not say which failure happened; only the intent is printed.
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                if (Application.DEBUG)
                    Log.e(TAG, "Error on sending SMS, intent: " + intent.toString());

                break;
            // Any result code not listed above lands here.
            default:
                if (Application.DEBUG)
                    Log.e(TAG, "Unknown problem on sending SMS, intent: " + intent.toString());
        }
    }
}
