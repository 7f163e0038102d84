package fr.allano.vvmandroid.service.sms;

import android.content.Intent;
import android.os.Build;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.config.LegacyHandling;
import fr.allano.vvmandroid.service.sms.legacy.LegacySmsService;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Handles SMS coming from a Voice Mail server. 
 * 
 * This implementation discards SMS with garbage
 * data. In order to do so, the simple check only looks for the 
 * sennder's MSISDN, and triggers the reception of an old Voice Mail.
 * 
 * WARNING: this implementation does not check user-data header.
 * 
 */
public class TextSmsReceiver extends SmsReceiver
{
    private static final String TAG = Application.getApplicationTag() + "-TextSmsHandling";

    /**
     * Handle new SMS
     * 
     * @param newMessage
     *            An array of {@link android.telephony.gsm.SmsMessage} objects
     *            received
     *            
     * @return void
     *            
     **/
    @Override
    protected void handleNewSms(SmsMessage[] newMessage)
    {
        if (Application.DEBUG)
        {
            StringBuffer msgBodyBuffer = new StringBuffer();
            for (int n = 0; n < newMessage.length; n++)
            {
                msgBodyBuffer.append(newMessage[n].getMessageBody().replaceAll("\n|\r", ""));
            }

        }

        // The MESSAGE needs the following condition: 
        // - originating address = to destination number
        // - the legacy filtering is set
        if (!newMessage[0].getOriginatingAddress().equals(VVMApplication.getServiceConfiguration().getParameter("legacy_destination_number")) || !LegacyHandling.get().shouldFilter())
        {
            // Only the first PDU's sender is compared. Dropped messages are not aborted, so other
            // receivers still get them.
            return; // drop this SMS
        }

        // WARNING: no UDH support, no checks for SMS content
        // at that point we checked for provided by whom is coming
        if (Application.DEBUG)
        {
            // Only the first part's body is logged.
            Log.d(TAG, "Received text SMS, message body : " + newMessage[0].getMessageBody());
        }
        // The received intent, including its "pdus" extra, is handed to LegacySmsService.
        filterSms();

        // Unlike the binary receiver, no configuration flag applies here. Accepted text SMS are
        // always hidden from other receivers on DONUT and later.
        if (VVMApplication.getServiceConfiguration().getSdkVersion() >= Build.VERSION_CODES.DONUT)
        {
            abortBroadcast();
        }
    }

    /**
     * Filter SMS. This method asks the {@link LegacySmsService} to perform the filtering. 
     * 
     * @return void
     */
    private void filterSms()
    {
        // Setup intent for the service
        Intent intent = new Intent(mIntent);
        // launch the service
        intent.setClass(mContext, LegacySmsService.class);
        // A copy of the broadcast intent, retargeted to the service class.
        mContext.startService(intent);
    }
}
