package fr.allano.vvmandroid.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import fr.allano.common.android.contacts.ContactAPI;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.VVMApplication;

public class AddNewContact extends SingleMessageAction
{
    @Override
    protected void doApply(final Message message)
    {
    	// In read-only mode only the warning is shown and no contact screen is launched.
    	if (VVMApplication.readOnlyMode())
    	{
    		/* Dialog to warn user that selection reduce in Read Only Mode */
    		new AlertDialog.Builder(mContext)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setTitle(R.string.action_warn_read_only_title)
    				.setMessage(R.string.action_warn_read_only_msg)
    				.setNeutralButton(android.R.string.ok, null)
    				.show();
    	}
    	else
    	{
    		Intent addContact;

    		// From API 5 the insert-or-edit picker is typed with the contact item type. Older
    		// levels fall back to a plain insert on the contact URI.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                {
    			/* Prepare contact creation procedure dialog */
    			addContact = new Intent(Intent.ACTION_INSERT_OR_EDIT);

    			addContact.setType(ContactAPI.getAPI().getAPIContactItemType());

    		} else
    		{
    			/* new contact creation to be opened by intent */
    			addContact = new Intent(Intent.ACTION_INSERT, ContactAPI.getAPI().getAPIContactUri());
    		}

		    /* Ensure activity returns to the Launcher on 'Save' 
		     * (only 'Back' button returns back to the application) */
		    addContact.putExtra("exit_on_sent", true);
    		
    		// The anonymous label is sent as an empty number, so the placeholder text never ends
    		// up stored as a phone number.
    		String contactName = message.getSender();
    		
    		/* put sender number as argument, empty if anonymous */
    		addContact.putExtra(ContactAPI.getAPI().getAPIContactPhoneNumberParam(), 
    				contactName.equalsIgnoreCase(mContext.getString(R.string.operator_anonymous_sender)) ? "" : contactName);
    		
    		/* launch activity to display new contact creation dialog */
    		mContext.startActivity(addContact);
    	}
    }
    
	/**
	 * Overridden to disable the action when sender is known
	 */
	@Override
	public boolean mustBePresent(Message message)
	{
		// Offered only when the sender matched no contact.
		return message.getCachedContactInfo().isUnmatched();
	}
}
