package fr.allano.vvmandroid.ui.actions;

import android.content.res.XmlResourceParser;

import fr.allano.vvmandroid.storage.Message;

import org.xmlpull.v1.XmlPullParserException;

/**
 * TagAction is an abstract class which factors the code common to the generic Tag and Untag actions (that both have
 * a ".mName" attribute corresponding to the name of the tag).
 */
public abstract class TagAction extends MultiMessageAction {
    /** The attribute of the action tag defining the name of the tag for the action. */
    private static final String XML_ATTR_NAME = "name"; //$NON-NLS-1$
    /** The attribute of the action tag defining the readability of a message to be taken into account. */
    private static final String XML_ATTR_ON_UNREAD = "on_unread"; //$NON-NLS-1$

    /** Name of the tag for the Action (copied to the same attribute of the messages in the list of mMessages). */
    private String mName = null;
    /** Whether or not the action must apply on unread messages. */
    private boolean mApplyOnUnread = true;

    @Override
    protected Action copy() {
        // Copies keep the tag name and the unread rule of the prototype loaded from XML.
        TagAction copy = ((TagAction) super.copy());
        copy.mName = mName;
        copy.mApplyOnUnread = mApplyOnUnread;
        return copy;
    }

    @Override
    protected boolean loadDataFrom(XmlResourceParser parser) throws XmlPullParserException {
        if (!super.loadDataFrom(parser)) return false;

        // A missing name attribute leaves mName null. A missing on_unread attribute defaults to
        // true.
        mName = parser.getAttributeValue(null, XML_ATTR_NAME);
        mApplyOnUnread = parser.getAttributeBooleanValue(null, XML_ATTR_ON_UNREAD, true);

        return true;
    }

    /**
     * Expired favorites are excluded. When on_unread is false, unread messages are excluded too.
     */
    @Override
    boolean mustBePresent(Message message) {
        return (super.mustBePresent(message) && !(message.hasExpired() && "favorites".equals(message.getTag())) //$NON-NLS-1$
                && (mApplyOnUnread || (Message.Status.UNREAD != message.getStatus())));
    }

    @Override
    public String toString() {
        return super.toString() +
               "* tag name        = " + mName + "\n" +
               "* apply on unread = " + mApplyOnUnread + "\n";
    }

    /**
     * @return the tag name to be used to restrict the actions: for the TagAction, the "name" attribute of the action.
     */
    protected String getName() {
        return mName;
    }
}
