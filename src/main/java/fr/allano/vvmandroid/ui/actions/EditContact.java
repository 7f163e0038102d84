/*
 * Opens the system contact editor for the contact matched to a single message. In read-only mode
 * it only shows a warning dialog instead. The action is offered only for messages whose cached
 * contact is not unmatched.
 */
package fr.allano.vvmandroid.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import fr.allano.common.android.contacts.ContactAPI;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Implementation of the generic Action Edit_Contact.
 */
public class EditContact extends SingleMessageAction {

    @Override
    protected void doApply(Message message) {
        if (VVMApplication.readOnlyMode()) {
            new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title).setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            // The edit URI is the contact API's base URI with the cached contact's numeric id
            // appended as the last path segment.
            Intent editContactIntent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactAPI.getAPI()
                    .getAPIContactUri(), Long.toString(message.getCachedContactInfo().getId())));
            editContactIntent.putExtra("exit_on_sent", true); //$NON-NLS-1$
            mContext.startActivity(editContactIntent);
        }
    }

    @Override
    public boolean mustBePresent(Message message) {
        return !message.getCachedContactInfo().isUnmatched();
    }
}
