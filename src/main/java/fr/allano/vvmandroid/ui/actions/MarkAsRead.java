/*
 * Marks each attached message READ and stores it only when update is true, returning how many
 * stores succeeded.
 */
package fr.allano.vvmandroid.ui.actions;

import fr.allano.vvmandroid.storage.Message;

/**
 * Implementation of the generic Action Mark_As_Read.
 */
public class MarkAsRead extends MultiMessageAction {
    @SuppressWarnings("boxing")
    @Override
    protected int doApply(boolean update) {
        int count = 0;
        for (Message message : mMessages) {
            message.setStatus(Message.Status.READ);
            if (update && message.updateInStorage()) {
                count++;
            }
        }
        return count;
    }

    @Override
    boolean mustBePresent(Message message) {
        // Only unread messages are accepted, on top of the base check that the user enabled the
        // feature.
        return super.mustBePresent(message) && (Message.Status.UNREAD == message.getStatus());
    }
}
