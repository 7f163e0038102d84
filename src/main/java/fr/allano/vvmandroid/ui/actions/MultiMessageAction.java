package fr.allano.vvmandroid.ui.actions;

import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.fragment.MessageConsultationFragment;

/**
 * Base class for actions to be applied to one or several Messages.
 */
public abstract class MultiMessageAction extends MessageAction {
    /** Whether the MultiMessageAction should be silent (no feedback to the user) or not (has to display a toast). */
    protected boolean mSilent = false;

    /**
     * An empty list leads to no doApply() and no toast.
     */
    @Override
    protected void apply(boolean silent, boolean update) {
        if (!mMessages.isEmpty()) {
            // mSilent is set before doApply() because implementations read it during the call, as
            // Delete.deleteMessages() does.
            mSilent = silent;
            toastResult(doApply(update));
        }
    }

    /**
     * Use a ToastManager to display the number of messages the action was applied to, unless the action is silent,
     * and close the message consultation fragment if it is shown.
     *
     * @param quantity
     * the number of Message the action was applied to.
     */
    public void toastResult(int quantity) {
        // A toast needs a non-silent run, at least one message applied, and a configured toast
        // resource (mToastId 0 means none).
        if (!mSilent && quantity > 0 && mToastId != 0) {
            ToastManager.getInstance().shortQuantityToast(mContext, mToastId, quantity);

            // Close the message consultation fragment if it is shown
            if (MessageConsultationFragment.getInstance() != null) {
                // The consultation fragment is dismissed only when a result was actually toasted.
                MessageConsultationFragment.getInstance().dismiss();
            }
        }
    }

    /**
     * doApply() is the effective application of the MultiMessageAction.
     *
     * @param update
     * Whether or not the updates are to be stored.
     *
     * @return the quantity of Messages that were successfully updated.
     */
    protected abstract int doApply(boolean update);

    @Override
    public String getText() {
        // The quantity is both the plural selector and the format argument. For example, 2
        // messages gives the "2 messages" form of mTextId.
        int quantity = mMessages.size();
        return mContext.getResources().getQuantityString(mTextId, quantity, quantity);
    }

    /**
     * All multi-message actions are disabled in read-only mode unless a subclass overrides this,
     * as Delete and Tag do.
     */
    @Override
    public boolean shallBeDisabled() {
        return VVMApplication.readOnlyMode();
    }
}
