package fr.allano.vvmandroid.ui.actions;

import fr.allano.vvmandroid.storage.Message;

/**
 * Extension of MessageAction, aiming at being applied to one Message at a time.
 */
public abstract class SingleMessageAction extends MessageAction {
    /**
     * Only the first message is used. The silent and update flags have no effect for
     * single-message actions.
     */
    @Override
    public void apply(boolean silent, boolean update) {
        if (!mMessages.isEmpty()) {
            doApply(mMessages.get(0));
        }
    }

    /**
     * doApply() is the effective application of the SingleMessageAction.
     *
     * @param message
     * The message on which the action will be applied.
     */
    abstract void doApply(Message message);
}
