/*
 * Builds the text of a client request SMS and sends it as a binary data SMS to the configured
 * destination number and operator port. The constructor fixes the content once from the type, the
 * configured protocol version and the client type. sendSMS then passes those bytes to SmsManager,
 * along with two PendingIntents that broadcast SMS_SENT and SMS_DELIVERED when the system reports
 * the outcome. sendSMS is package-private, so only code in this package, such as the
 * window-limited manager, can trigger a send.
 */
package fr.allano.vvmandroid.service.sms.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Sent SMS can be of 3 types:
 * <ul>
 * <li>Status</li>
 * <li>Activate</li>
 * <li>Deactivate</li>
 * </ul>
 * 
 */
public class ClientSms
{
    /**
     * Supported client SMS types
     */
    public static enum SMSType
    {
        STATUS, ACTIVATE, DEACTIVATE
    }

    /** SMS content */
    private final String  mContent;

    /** Logging tag */
    private static final String TAG        = VVMApplication.getApplicationTag() + "-ClientSmsHandling";

    /** SMS sent intent */
    public static final String  SMS_SENT      = "fr.allano.vvmandroid.ClientSms.SMS_SENT";

    /** SMS delivered intent */
    public static final String  SMS_DELIVERED = "fr.allano.vvmandroid.ClientSms.SMS_DELIVERED";

    /**
     * Default constructor
     * 
     * @param smsType
     *            Type of SMS
     */
    public ClientSms(SMSType smsType)
    {
        // Every case builds "<keyword>:pv=<protocol_version>;ct=<client_type>", and only the
        // keyword differs. STATUS is written in capitals, while Activate and Deactivate are mixed
        // case. For example, with pv "11" and ct "abc", ACTIVATE gives "Activate:pv=11;ct=abc".
        switch (smsType)
        {
            case STATUS:
                // The format is "STATUS:pv=<protocol_version>;ct=<client_type>".
                mContent = new StringBuilder("STATUS:").
                    append("pv=").append(VVMApplication.getServiceConfiguration().getParameter("protocol_version")).append(";").
                    append("ct=").append(VVMApplication.getServiceConfiguration().getParameter("client_type")).toString();
                break;
            case ACTIVATE:
                mContent = new StringBuilder("Activate:").
                    append("pv=").append(VVMApplication.getServiceConfiguration().getParameter("protocol_version")).append(";").
                    append("ct=").append(VVMApplication.getServiceConfiguration().getParameter("client_type")).toString();
                break;
            case DEACTIVATE:
                mContent = new StringBuilder("Deactivate:").
                    append("pv=").append(VVMApplication.getServiceConfiguration().getParameter("protocol_version")).append(";").
                    append("ct=").append(VVMApplication.getServiceConfiguration().getParameter("client_type")).toString();
                break;
            // This branch is needed so that the final mContent is definitely assigned in every
            // path; a switch over an enum without a default does not satisfy that rule.
            default:
                mContent = "";
        }
    }

    /**
     * Send this SMS
     */
    boolean sendSMS()
    {
        // PendingIntent#getBroadcast => receiver
        PendingIntent sentPI = PendingIntent.getBroadcast(VVMApplication.getContext(), 0, new Intent(SMS_SENT), 0);
        // The two PendingIntents are told apart only by their action strings, since both use
        // request code 0 and flags 0.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(VVMApplication.getContext(), 0, new Intent(SMS_DELIVERED), 0);

        // sending SMS
        SmsManager manager = SmsManager.getDefault();
        // An empty service-centre setting is turned into null, which makes SmsManager use the
        // device's default service centre.
        String scAddress = VVMApplication.getServiceConfiguration().getParameter("serviceCenter_address");
        try {
        	manager.sendDataMessage(VVMApplication.getServiceConfiguration().getParameter("destination_number"), "".equals(scAddress) ? null : scAddress, 
        			(short) VVMApplication.getContext().getResources().getInteger(R.integer.operator_service_sms_port), mContent.getBytes(), sentPI, deliveredPI);
        	return true;
		} catch (RuntimeException re) {
        	re.printStackTrace();
        	Log.w(TAG, "Error in sending SMS to destination number: "+VVMApplication.getServiceConfiguration().getParameter("destination_number")+", content: "+mContent);
			return false;
		}
    }
}
