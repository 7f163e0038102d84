package fr.allano.vvmandroid.ui.actions;

import android.content.Intent;
import android.net.Uri;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;

/**
 * Defines the action performed when user clicks on <b>Call-Back</b>.
 */
public class CallBack extends SingleMessageAction
{
	private static final String TEL_URI_PREFIX = "tel:";

    @Override
    protected void doApply(final Message message)
    {
    	/* create intent with dial action in order to do a callback */
		Uri dialDestination = null;
		
		String messageSender = message.getSender();
		String senderDisplayed = mContext.getString(R.string.operator_anonymous_sender);
		// A null, empty or anonymous sender leaves the destination null, so the dialer opens
		// empty.
		if (messageSender != null && messageSender.length() > 0)
		{
			/* prefill the dialer with the sender number unless anonymous */		
			if (!messageSender.equalsIgnoreCase(senderDisplayed))
			{
				dialDestination = Uri.parse(TEL_URI_PREFIX + messageSender);
			}
		}
		
       	// ACTION_DIAL only opens the dialer with the number. The user still has to place the call.
       	Intent callBackIntent = new Intent(Intent.ACTION_DIAL, dialDestination);
		
		/* then launch 
       	 * activity to display dial keypad or let user select a contact to dial him */
        mContext.startActivity(callBackIntent);
    }
    
	/**
	 * Always present
	 */
	@Override
	public boolean mustBePresent(Message message)
	{
		return true;
	}
}
