/*
 * Opens a mail composer addressed to the cached contact's mail address. With no address list, the
 * composer opens with an empty recipient array. With exactly one address, that address is used
 * directly. Otherwise a dialog lists the addresses and the chosen one becomes the recipient.
 */
package fr.allano.vvmandroid.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;

import java.util.ArrayList;

/**
 * Implementation of the generic Action Send_Mail.
 */
public class SendMail extends SingleMessageAction {
    @SuppressWarnings("unused")
    @Override
    protected void doApply(Message message) {
        final Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
        sendMailIntent.setType("plain/text"); //$NON-NLS-1$
        sendMailIntent.putExtra("exit_on_sent", true); //$NON-NLS-1$
        sendMailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The intent and the list are final so the click listener can fill in the chosen address
        // later; which is the index of the tapped item, so it maps straight back into mail.
        final ArrayList<String> mail = message.getCachedContactInfo().getMail();
        if (mail == null) {
            sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            mContext.startActivity(sendMailIntent);
        } else if (mail.size() == 1) {
            sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail.get(0)});
            mContext.startActivity(sendMailIntent);
        } else {
            // Let the user choose among the contact's addresses
            final AlertDialog.Builder sel_builder = new AlertDialog.Builder(mContext);
            sel_builder.setTitle(R.string.action_send_mail_text);
            // An empty, non-null list also reaches this chooser, which then shows no items.
            sel_builder.setItems(mail.toArray(new CharSequence[mail.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@SuppressWarnings("hiding") DialogInterface dialog, int which) {
                    sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail.get(which)});
                    mContext.startActivity(sendMailIntent);
                }
            });
            sel_builder.show();
        }
    }

    @Override
    public boolean mustBePresent(Message message) {
        return true;
    }
}
