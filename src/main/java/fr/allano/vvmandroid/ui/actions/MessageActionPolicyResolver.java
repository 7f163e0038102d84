package fr.allano.vvmandroid.ui.actions;

import android.content.Context;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;

import java.util.ArrayList;

/**
 * The MessageActionPolicyResolver class is used to check and list all the actions available for a given Message or a
 * list of Messages. It expedites determining the solicited Messages' allowed and non-allowed Actions, as well as the
 * "main" Action corresponding to the message.
 */
public class MessageActionPolicyResolver {
    /**
     * The Messages list to which the actions should be applied (except if they reject):
     * could be just 1 Message or several.
     */
    private final ArrayList<Message> mMessages;
    /**
     * The current Context.
     */
    private final Context mContext;
    /**
     * The actions as defined in the xml file. This list is the full set of actions despite their categories.
     */
    private final ArrayList<Action> mKnownActions;
    /**
     * The actions available for the Messages. This is generated from mMessages elements and mKnownActions.
     */
    private final ArrayList<MessageAction> mAllowedActions = new ArrayList<MessageAction>();

    /**
     * Construct the MessageActionPolicyResolver to be able to deal with an Message's actions by refreshing
     * {@link MessageAction} list from XML file.
     *
     * @param context
     *            the Context to be given to the new actions.
     * @param msg
     *            the Message which the actions are created for. It is added to the {@link MessageAction}'s list of
     *            Message by the MessageAction.setMessages() method.
     */
    public MessageActionPolicyResolver(Context context, Message msg) {
        // The single message is wrapped in a one-element list, so both constructors share
        // computeActionList().
        mMessages = new ArrayList<Message>();
        mMessages.add(msg);
        mContext = context;
        mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions();
        computeActionList();
    }

    /**
     * Construct the MessageActionPolicyResolver to be able to deal with Messages' actions by refreshing the
     * {@link MessageAction} list from XML file.
     *
     * @param context
     *            the Context to be given to the new actions.
     * @param msgs
     *            the ArrayList of Message which the actions are created for. They are added to the
     *            {@link MessageAction}'s list of Message by the MessageAction.setMessages() method.
     */
    public MessageActionPolicyResolver(Context context, ArrayList<Message> msgs) {
        // The caller's list is kept by reference. Each action copies its accepted elements in
        // setMessages(), so later changes to msgs do not affect the computed actions.
        mMessages = msgs;
        mContext = context;
        mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions();
        computeActionList();
    }

    /**
     * From the given Message(s), compute the list of actions that are going to be allowed for them.
     */
    private void computeActionList() {
        // Each known action serves as a prototype. The copies receive the context and messages, so
        // the loaded set is never modified.
        for (Action action : mKnownActions) {
            // Every known action is cast to MessageAction, so the loaded set must hold only
            // MessageAction subclasses.
            MessageAction copy = ((MessageAction) action.copy());
            // The context must be set before setMessages(), because some mustBePresent(Message)
            // checks read mContext (ListenMessage requires a Navigation).
            copy.setContext(mContext);
            // An action is allowed only if at least one message passed its checks. The allowed
            // list keeps the order of the XML set.
            if (copy.setMessages(mMessages)) {
                mAllowedActions.add(copy);
            }
        }
    }

    /**
     * @return the mAllowedActions ArrayList for inspection purposes.
     */
    public ArrayList<MessageAction> getAllowedActions() {
        return mAllowedActions;
    }

    /**
     * Static function to filter a established list of Actions (presumably previously computed by the instances of
     * this class) to get a sub-list of it containing only the Actions corresponding to a specific group identified
     * by a group index.
     *
     * @param messageActions
     *            the source ArrayList of Action to filter.
     * @param groupId
     *            the group identifier to use to search the sub-list.
     * @return a sub-ArrayList<Action> containing only the Action for the specific group.
     */
    public static ArrayList<MessageAction> filterGroup(ArrayList<MessageAction> messageActions, int groupId) {
        // The result keeps the source order and is empty when no action has this group.
        ArrayList<MessageAction> groupActions = new ArrayList<MessageAction>();
        for (MessageAction messageAction : messageActions) {
            if (groupId == messageAction.getGroup()) {
                groupActions.add(messageAction);
            }
        }
        return groupActions;
    }

    /**
     * Static function to get a specific Action from an ArrayList. The potential sub-list filtering should have been
     * done by filterGroup() before calling this static function.
     *
     *
     * @param messageActions
     *            the source ArrayList of Action to browse.
     * @param actionId
     *            the identifier of the Action to find.
     * @return the Action with specified ID (null if not present in the given list).
     */
    public static MessageAction filterAction(ArrayList<MessageAction> messageActions, int actionId) {
        // The first action with a matching id is returned, so duplicate ids hide the later ones.
        for (MessageAction messageAction : messageActions) {
            if (actionId == messageAction.getId()) {
                return messageAction;
            }
        }
        return null;
    }

    /**
     * @param context
     *            the Context to be used to build the Action, so that it can be Active.
     * @param msg
     *            the Message to which the Action will be applied.
     * @return the Mark as read Action for an empty call capture, the Listen Action otherwise, instantiated with the
     *         given Context and Message.
     */
    public static MessageAction getMainAction(Context context, Message msg) {
        // The result of setMessage() is ignored. If the message is rejected, for example when
        // MarkAsRead gets a message that is already read, the returned action has no messages and
        // applying it does nothing.
        MessageAction messageAction;
        if (Message.Type.X_EMPTY_CALL_CAPTURE == msg.getType()) {
            // XXX: does that really makes sense? to mark an empty message as read?
            messageAction = new MarkAsRead();
        } else {
            messageAction = new ListenMessage();
        }
        messageAction.setContext(context);
        messageAction.setMessage(msg);
        return messageAction;
    }

    /**
     * @param context
     *            the Context to be used to build the Action, so that it can be Active.
     * @param msg
     *            the Message to which the Action will be applied.
     * @return the Mark as read Action for the Message instantiated with the given Context and Message.
     */
    public static MarkAsRead getMarkAsRead(Context context, Message msg) {
        // The action is returned even if setMessage() rejects a message that is already read. Its
        // apply is then a no-op.
        MarkAsRead action = new MarkAsRead();
        action.setContext(context);
        action.setMessage(msg);
        return action;
    }
}
