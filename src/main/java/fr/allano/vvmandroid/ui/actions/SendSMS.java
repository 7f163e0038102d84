/*
 * Opens the SMS composer for the message's sender; the action is offered for every message.
 */
package fr.allano.vvmandroid.ui.actions;

import android.content.Intent;
import android.net.Uri;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;

/**
 * Implementation of the generic Action Send_SMS.
 */
public class SendSMS extends SingleMessageAction {
    @SuppressWarnings("unused")
    @Override
    protected void doApply(Message message) {
        // Test if Message sender is blank or anonymous.
        String number = message.getSender();
        Intent sendSMSIntent;
        String anonymousTxt = mContext.getString(R.string.operator_anonymous_sender);
        // A null, empty or anonymous sender (compared with the localized anonymous label, ignoring
        // case) gives a bare sms: URI, so the composer opens with no recipient. For example,
        // sender "123" yields "sms:123".
        if ((number != null) && (number.length() > 0) && (!number.equalsIgnoreCase(anonymousTxt))) {
            sendSMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + number)); //$NON-NLS-1$
        } else {
            sendSMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")); //$NON-NLS-1$
        }
        sendSMSIntent.putExtra("exit_on_sent", true); //$NON-NLS-1$
        sendSMSIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(sendSMSIntent);
    }

    @Override
    public boolean mustBePresent(Message message) {
        return true;
    }
}
