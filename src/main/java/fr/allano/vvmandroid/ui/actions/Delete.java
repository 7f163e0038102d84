package fr.allano.vvmandroid.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Implementation of the generic Action Delete.
 */
@SuppressWarnings("synthetic-access")
public class Delete extends MultiMessageAction {
    /** Whether or not a pop-up is to be displayed to ask for deletion confirmation. */
    private boolean mWarnBeforeDeletion = false;
    /** Whether or not a pop-up is to be displayed to warn about r/o storage. */
    private boolean mWarnReadOnlyMode = false;

    /**
     * Delete always returns 0, so MultiMessageAction.apply shows no toast for it. The toast comes
     * from deleteMessages(), which may run later, from the confirmation button.
     */
    @Override
    protected int doApply(boolean update) {
        // The read-only warning takes precedence: when it is raised, nothing is deleted and no
        // confirmation is asked.
        checkForWarnings();
        if (mWarnReadOnlyMode) {
            new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title).setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else if (mWarnBeforeDeletion) {
            // The count picks the plural form and is also its format argument. For example, 3
            // selected messages gives the "3 messages" form.
            int count = mMessages.size();
            String body = mContext.getResources().getQuantityString(
                    R.plurals.confirm_message_deletion_dialog_body, count, count);
            new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm_message_deletion_dialog_title).setMessage(body)
                    .setPositiveButton(R.string.confirm_message_deletion_dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
                                @SuppressWarnings("unused") int which) {
                            // Deletion runs only when the user confirms. The negative button just
                            // closes the dialog.
                            deleteMessages();
                        }
                    }).setNegativeButton(R.string.confirm_message_deletion_dialog_no, null).show();
        } else {
            deleteMessages();
        }
        return 0;
    }

    /**
     * Check the given messages for necessity to warn the user about their deletion and about the read-only storage.
     */
    private void checkForWarnings() {
        // Both flags are reset first because the same action instance can be applied more than
        // once.
        mWarnBeforeDeletion = false;
        mWarnReadOnlyMode = false;
        for (Message message : mMessages) {
            // check if this message must lead to a warning about its deletion.
            if (mConfiguration.warnUnreadMsgDeletion()
                    && ((Message.Status.UNREAD == message.getStatus() && "trash".equals(message.getTag())) //$NON-NLS-1$
                    || !mConfiguration.isUserEnabled("trash") //$NON-NLS-1$
                    || !mConfiguration.isOperatorEnabled("trash"))) { //$NON-NLS-1$
                // The confirmation is raised when warnUnreadMsgDeletion() is on and either an
                // unread message is already in the trash, or the trash is disabled by the user or
                // the operator.
                mWarnBeforeDeletion = true;
            }
            // check if this message must lead to a warning about r/o storage.
            if (VVMApplication.readOnlyMode() && !"favorites".equals(message.getTag())) { //$NON-NLS-1$
                // In read-only mode, only messages tagged "favorites" can be deleted without the
                // warning.
                mWarnReadOnlyMode = true;
            }
            // check if everything as been done.
            if (mWarnBeforeDeletion && mWarnReadOnlyMode) break;
        }
    };

    /**
     * Actually proceed to the deletion of messages (the confirmation may have been, or not, requested by the user).
     */
    @SuppressWarnings("boxing")
    void deleteMessages() {
        // count holds only the successful deletions and is what gets toasted.
        int count = 0;
        boolean failure = false;
        for (Message message : mMessages) {
            if (message.deleteInStorage()) {
                count++;
            } else {
                failure = true;
            }
        }
        // A single failure replaces the toast with an error dialog. In silent mode neither
        // appears, because toastResult() also checks mSilent.
        if (failure && !mSilent) {
            new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_delete_error_title).setMessage(R.string.action_delete_error_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            toastResult(count);
        }
    }

    /**
     * Delete is offered when the trash is disabled, when the message is already in the trash, when
     * it is an empty call capture, or when it is an expired favorite.
     */
    @Override
    public boolean mustBePresent(Message message) {
        return (!mConfiguration.isOperatorEnabled("trash") || !mConfiguration.isUserEnabled("trash") //$NON-NLS-1$//$NON-NLS-2$
                || "trash".equals(message.getTag()) //$NON-NLS-1$
                || (Message.Type.X_EMPTY_CALL_CAPTURE == message.getType())
                || ("favorites".equals(message.getTag()) //$NON-NLS-1$
                && message.hasExpired()));
    }

    /**
     * Delete stays enabled in read-only mode, and doApply() then shows the read-only warning
     * unless every message is a favorite.
     */
    @Override
    public boolean shallBeDisabled() {
        // delete is allowed in RO mode
        return false;
    }
}
