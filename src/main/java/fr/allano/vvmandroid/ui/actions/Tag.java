package fr.allano.vvmandroid.ui.actions;

import android.app.AlertDialog;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Implementation of the generic Action Tag.
 */
public class Tag extends TagAction {
    @SuppressWarnings("boxing")
    @Override
    protected int doApply(boolean update) {
        int count = 0;

        // In read-only mode nothing is tagged and 0 is returned, so no toast follows the warning.
        // The favorites tag is allowed in read-only mode, as shallBeDisabled() says.
        if (VVMApplication.readOnlyMode() && !"favorites".equals(getName())) { //$NON-NLS-1$
            new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.action_warn_read_only_title).setMessage(R.string.action_warn_read_only_msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            for (Message message : mMessages) {
                // The tag is set in memory even when update is false. Only stored messages are
                // counted.
                message.setTag(getName());
                if (update && message.updateInStorage()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Messages already carrying this tag are skipped, and empty call captures can never go to
     * "favorites" or "trash".
     */
    @Override
    boolean mustBePresent(Message message) {
        return (super.mustBePresent(message) && !getName().equals(message.getTag())
                && !(("favorites".equals(getName()) || "trash".equals(getName())) //$NON-NLS-1$//$NON-NLS-2$
                    && (Message.Type.X_EMPTY_CALL_CAPTURE == message.getType())));
    }

    /**
     * Only the "favorites" tag stays enabled in read-only mode. Every other tag follows the base
     * rule.
     */
    @Override
    public boolean shallBeDisabled() {
        // the favorites tag is allowed in RO storage mode.
        return super.shallBeDisabled() && !"favorites".equals(getName()); //$NON-NLS-1$
    }
}
