package fr.allano.vvmandroid.ui.actions;

import fr.allano.vvmandroid.storage.Message;

import java.util.ArrayList;

/**
 * Base class of actions aiming at being applied over one or several messages at the same time.
 */
public abstract class MessageAction extends Action {
    /**
     * Whether or not the MessageAction's apply() must only store the state of the messages. This is set once the
     * action has been applied through applyNoUpdate().
     */
    private boolean mOnlyUpdate = false;

    /**
     * The list of Message on which the MessageAction applies.
     */
    protected ArrayList<Message> mMessages = new ArrayList<Message>();

    /**
     * Override the Action.copy() method, also initialising a new, empty list of Message.
     *
     * @return a fresh copy of the current action.
     *
     * @see fr.allano.vvmandroid.ui.actions.Action#copy()
     */
    @Override
    protected Action copy() {
        // Each copy gets its own fresh list, so adding messages to it never touches the action it
        // was copied from.
        MessageAction copy = ((MessageAction) super.copy());
        copy.mMessages = new ArrayList<Message>();
        return copy;
    }

    /**
     * Override the Action.apply(boolean) method: either only store the messages' state (after applyNoUpdate()) or
     * apply the action and store its updates.
     *
     * @see fr.allano.vvmandroid.ui.actions.Action#apply(boolean)
     */
    @Override
    public void apply(boolean silent) {
        // An action replayed from the ActionStack only persists the state already set by its
        // first, non-storing application.
        if (mOnlyUpdate) {
            updateMessages();
        } else {
            apply(silent, true);
        }
    }

    /**
     * Apply the action silently without storing its updates, then register it into the ActionStack so that its next
     * application only stores the state of the messages.
     */
    public void applyNoUpdate() {
        // The first application is silent and stores nothing. mOnlyUpdate is set before the push,
        // so the stacked action is already in store-only mode.
        apply(true, false);
        mOnlyUpdate = true;
        ActionStack.getInstance().push(this);
    }

    /**
     * Store the current state of the messages. This is used for an action previously applied through
     * applyNoUpdate().
     *
     * @see ActionStack#push(MessageAction)
     */
    public void updateMessages() {
        // Storage results are ignored here, so a failed store is not reported.
        for (Message msg : mMessages) {
            msg.updateInStorage();
        }
    }

    /**
     * @return the list of Message attached to the action.
     */
    public ArrayList<Message> getMessages() {
        return mMessages;
    }

    /**
     * @return the first Message attached to the action, if available ("list style" getter).
     */
    public Message getMessage() {
        return !mMessages.isEmpty() ? mMessages.get(0) : null;
    }

    /**
     * Prepare the MessageAction for the next application, storing the given Message (which will be tested against
     * presence and configuration by the addMessage() method).
     *
     * @param msg
     * the Message to be stored.
     *      
     * @return whether the Message will be applied or not.
     */
    boolean setMessage(Message msg) {
        // Clearing first keeps at most one message. When the message is rejected, the list stays
        // empty and a later apply does nothing.
        mMessages.clear();
        return addMessage(msg);
    }

    /**
     * Prepare the MessageAction for the next application, including the given messages (that will be tested against,
     * presence and configuration by the addMessage() method) and cleaning any previously registered data.
     *
     * @param msgs
     * the ArrayList of Messages to store.
     *      
     * @return whether some Messages are going to be applied or not.
     */
    boolean setMessages(ArrayList<Message> msgs) {
        // Previous messages are dropped. Rejected messages are skipped silently, and an empty
        // input returns false.
        mMessages.clear();
        for (Message msg : msgs) {
            addMessage(msg);
        }
        return !mMessages.isEmpty();
    }

    /**
     * Add a message to the list of messages on which the MessageAction will be applied.
     *
     * @param msg
     * the Message to add to the list.
     *      
     * @return whether the message is going to be applied or not.
     */
    boolean addMessage(Message msg) {
        // The message is added only if this action's own mustBePresent(Message) accepts it.
        boolean added;
        if (mustBePresent(msg)) {
            mMessages.add(msg);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    /**
     * Check whether or not the Action's execution relies on the configuration for the category of Message given as
     * parameter and so whether this Message must be included or not in the Message list for future application of
     * this MessageAction.
     *
     * @param message
     *            the Message to be checked.
     * @return whether or not the Message should be added to the Message list.
     */
    boolean mustBePresent(Message message) {
        // The base check depends only on whether the user enabled this action's feature, not on
        // the message itself.
        return mConfiguration.isUserEnabled(mFeature);
    }

    /**
     * Check whether or not the Action has to be present in the action list. The base class MessageAction simply
     * checks if the list of messages is empty or not.
     *
     * @return whether or not the Action is associated with messages to be applied to.
     */
    @Override
    public boolean mustBePresent() {
        // An action whose messages were all rejected is left out of the action list.
        return !mMessages.isEmpty();
    }

    /**
     * @return a String combining the one returned by the Action.toString() method and details about the list of
     * Messages attached to the MessageAction
     *
     * @see fr.allano.vvmandroid.ui.actions.Action#toString()
     */
    @Override
    public String toString() {
        return super.toString() + "- messages       = {\n" + mMessages + "}\n";
    }

    /** Does the effective stuff: taking an Action and applying it on the messages */
    protected abstract void apply(boolean silent, boolean update);
}
