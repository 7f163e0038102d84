package fr.allano.vvmandroid.service.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * BroadcastReceiver handling incoming SMS received by the Mail Box of a calling
 * user. It can receive both text and binary SMS.
 * 
 * Extended by {@link TextSmsReceiver} and {@link BinarySmsReceiver}, which
 * handle the decoded messages.
 * 
 */

public abstract class SmsReceiver extends BroadcastReceiver
{
    private static final String TAG = Application.getApplicationTag() + "-SmsReceiver";
    protected Context           mContext;
    protected Intent            mIntent;

    /*
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Kept as fields because subclasses need them after onReceive returns control to them:
        // filterSms copies mIntent, and both subclasses start services through mContext.
        mContext = context;
        mIntent = intent;
        if(Application.DEBUG)
        {
            VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : Received binary SMS <br>");
        }
        // extracting bundle data
        Bundle extras = intent.getExtras();
        // Intents without extras are ignored.
        if (extras != null)
        {
            // Get received SMS array
            Object[] bin_message = (Object[]) extras.get("pdus");

            // process each SMS
            SmsMessage[] newSMSMessage = new SmsMessage[bin_message.length];
            for (int n = 0; n < bin_message.length; n++)
            {
                // One message per PDU, kept in order, so subclasses can rebuild multipart content
                // and read the sender from index 0.
                newSMSMessage[n] = SmsMessage.createFromPdu((byte[]) bin_message[n]);
            }

            handleNewSms(newSMSMessage);
        }
    }

    /*
     * This method is to be implemented by subclasses and handle inboud SMS
     *  
     */
    abstract protected void handleNewSms(SmsMessage[] newMessage);
}
