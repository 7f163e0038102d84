/*
 * Clears the tag of every attached message, storing each one only when update is true and counting
 * the successful stores.
 */
package fr.allano.vvmandroid.ui.actions;

import fr.allano.vvmandroid.storage.Message;

/**
 * Implementation of the generic Action Untag.
 */
public class Untag extends TagAction {
    @SuppressWarnings("boxing")
    @Override
    protected int doApply(boolean update) {
        int count = 0;
        for (Message message : mMessages) {
            message.setTag(null);
            if (update && message.updateInStorage()) {
                count++;
            }
        }
        return count;
    }

    @Override
    boolean mustBePresent(Message message) {
        // Only messages currently carrying this action's tag are kept.
        return (super.mustBePresent(message) && getName().equals(message.getTag()));
    }
}
