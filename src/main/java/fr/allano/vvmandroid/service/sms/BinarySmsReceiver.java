package fr.allano.vvmandroid.service.sms;

import android.content.Intent;
import android.os.Build;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.service.sms.server.ServerSms;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.UnsupportedEncodingException;

/**
 * Handles SMS coming from a Voice Mail server.
 * 
 * This implementation discards SMS with garbage data, too. In order to do so,
 * the simple check looks for ':' formatted as 'PROT:COMMAND:cmd_options'.
 * 
 * If multimessage, rebuilds the complete message before checking it.
 * 
 */
public class BinarySmsReceiver extends SmsReceiver
{
    private static final String          TAG                             = Application.getApplicationTag() + "-BinarySmsHandling";

    /**
     * Handle new SMS
     * 
     * @param newMessage
     *            An array of {@link android.telephony.gsm.SmsMessage} objects
     *            received
     * 
     * @return void
     */
    @Override
    protected void handleNewSms(SmsMessage[] newMessage)
    {
        // Parts of a multipart message are joined in PDU order, so the command is checked against
        // the whole text rather than one fragment.
        StringBuffer userDataBuffer = new StringBuffer();
        for (int n = 0; n < newMessage.length; n++)
        {
            // Data SMS carry no text body, so their raw user data is decoded as UTF-8 and stripped
            // of CR/LF before being appended.
            if (newMessage[n].getMessageBody() == null)
            {
                try
                {
                    userDataBuffer.append(new String(newMessage[n].getUserData(), "UTF8").replaceAll("\n|\r", ""));
                }
                catch (UnsupportedEncodingException e)
                {
                    if (Application.DEBUG)
                    {
                        Log.i(TAG, "Unsupported encoding, skipping SMS");
                    }
                    // Returns from the whole handler, so no part is processed if any one part
                    // fails to decode.
                    return; // skip to avoid data corruption
                }
            }
            else
            {
                userDataBuffer.append(newMessage[n].getMessageBody());
            }
        }
        String usersData = userDataBuffer.toString();
        if (Application.DEBUG)
        {
            Log.d(TAG, "Received binary SMS, user data: " + usersData);
            Log.d(TAG, "Checking validity...");
            VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : Received binary SMS, user data: " + usersData + "<br>");
        }

        // binary sms has the following format
        // PROT:COMMAND:cmd options
        // spliting in 3 parts, so that ':' char is not discarded in cmd options
        String[] mElements = usersData.split(":", 3);

        // filter SMS using destination number if set and using expected prefix
        String mDestNum = VVMApplication.getServiceConfiguration().getParameter("destination_number");
        // The sender check applies only when destination_number is non-empty, and it uses the
        // first PDU's sender. mElements[0] always exists because split returns at least one
        // element, even for an empty string.
        if ((!"".equals(mDestNum) && !newMessage[0].getOriginatingAddress().equals(mDestNum)) || !mElements[0].equals(VVMApplication.getServiceConfiguration().getParameter("client_prefix"))
            || (mElements.length != 3))
        {
            if (Application.DEBUG)
            {
                Log.d(TAG, "Received invalid binary SMS, user data: "+usersData);
            }
            return;// nothing to do
        }

        // On DONUT and later, and only when the flag is "true", this stops the ordered broadcast
        // from reaching other receivers.
        if (VVMApplication.getServiceConfiguration().getParameter("swallow_binary_sms_broadcast").equalsIgnoreCase("true")
            && (VVMApplication.getServiceConfiguration().getSdkVersion() >= Build.VERSION_CODES.DONUT))
        {
            abortBroadcast();
        }
        if (Application.DEBUG)
        {
            Log.d(TAG, "Received valid binary SMS, user data: " + usersData);
            VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : Received valid binary SMS, user data: " + usersData + "<br>");
        }
        // The full joined text is passed on, not the three split parts.
        ServerSms newSMS = ServerSms.createSMS(usersData);
        Intent srvIntent = new Intent(mContext, MainService.class);
        srvIntent.putExtra(ServerSms.SMSMESSAGE, newSMS);
        mContext.startService(srvIntent);
    }
}
