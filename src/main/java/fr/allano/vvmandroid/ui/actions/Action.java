package fr.allano.vvmandroid.ui.actions;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for all actions
 */
public abstract class Action
{
    /** Log cat tag */
    private static final String TAG = Application.getApplicationTag() + Action.class.getSimpleName();

	/** {@link Configuration#isOperatorEnabled} switch name (null if none) */
	protected String mFeature = null;

	/** Group identifier */
	int mGroup = 0;

	/** Unique identifier for later reference */
	int mId = 0;

	/** Icon, label & toast strings identifier */
	protected int mIconId = 0, mTextId = 0, mToastId = 0;

	/**
	 * Attribute names read by loadDataFrom(). All except "depend" are read as resource references.
	 */
	private static final String XML_ATTR_GROUP = "group";
	
	private static final String XML_ATTR_DEPEND = "depend";
	
	private static final String XML_ATTR_ID = "id";

	private static final String XML_ATTR_ICON = "icon";

	private static final String XML_ATTR_TOAST = "toast";

	private static final String XML_ATTR_TEXT = "text";

	/** Action context reference : menu action ** may ** need it to build some material */
	protected Context mContext = null;

    /** Flag to mark the message has already benefited from this action */
    private boolean mAlreadyUsed = false;

	/** Current configuration */
	protected final Configuration mConfiguration = VVMApplication.getConfiguration();

	/**
	 * Empty constructor for clone to be possible.
	 */
	protected Action()
	{
	}

	/**
	 * Cloning method
	 *
	 * @brief Cloning method
	 */
	protected Action copy()
	{
		// Returns null if the subclass has no accessible no-arg constructor. Only the fields
		// listed below are copied, so a new field here, or any subclass field, is not carried
		// over.
		Action newAction = null;
		try
		{
			newAction = this.getClass().newInstance();
			newAction.mContext = this.mContext;
			newAction.mFeature = this.mFeature;
			newAction.mGroup = this.mGroup;
			newAction.mIconId = this.mIconId;
			newAction.mId = this.mId;
			newAction.mTextId = this.mTextId;
			newAction.mToastId = this.mToastId;
            newAction.mAlreadyUsed = this.mAlreadyUsed;
		}
		catch (IllegalAccessException | InstantiationException e)
		{
			/* Shouldn't happen */
			newAction = null;
		}

		return newAction;
	}

	/**
	 * Secondary parsing/loading from XML resources. Necessary as the object
	 * will actually be instantiated using reflection (class.forname(...) style)
	 *
	 * @param xmlParser a XML resource parser
	 * @return <b>true</b> if parsing completed with success
	 * @throws XmlPullParserException
	 */
	protected boolean loadDataFrom(XmlResourceParser xmlParser) throws XmlPullParserException
	{
		boolean loadResult = false;

		// Precondition: the parser sits on the START_TAG of this action, whose name matches the
		// class per matchXMLTag().
		if (XmlResourceParser.START_TAG != xmlParser.getEventType())
		{
			Log.e(TAG, "Not on a START_TAG while loading new action ("
                        + xmlParser.getName() + " on line " +  xmlParser.getLineNumber() +")\n");
		}
		else if (!matchXMLTag(xmlParser.getName()))
		{
			Log.e(TAG, "Current tag mismatch while loading new action ("
                        + xmlParser.getName() + " on line " +  xmlParser.getLineNumber() +")\n");
		}
		else
		{
			/* Optional feature dependency */
			mFeature = xmlParser.getAttributeValue(null, XML_ATTR_DEPEND);

			// An action depending on a disabled operator feature returns false with its ids left
			// at 0, so the loader drops it. mFeature keeps the dependency name either way.
			if ((null == mFeature)
                    || (mConfiguration.isOperatorEnabled(mFeature)))
			{
				// A missing attribute leaves the id at 0. An icon id of 0 makes getIcon() return
				// null.
				mId      = xmlParser.getAttributeResourceValue(null, XML_ATTR_ID, 0);
				mGroup   = xmlParser.getAttributeResourceValue(null, XML_ATTR_GROUP, 0);
				mIconId  = xmlParser.getAttributeResourceValue(null, XML_ATTR_ICON, 0);
				mTextId  = xmlParser.getAttributeResourceValue(null, XML_ATTR_TEXT, 0);
				mToastId = xmlParser.getAttributeResourceValue(null, XML_ATTR_TOAST, 0);
				loadResult = true;
			}
		}

		return loadResult;
	}

    /**
     * Method to override to define when action shall be disabled on context
     * 
     * @return <b>true</b> if action shall be greyed out
     */
    public boolean shallBeDisabled()
    {
        // Never disabled by default. Subclasses override this to grey the action out, and the
        // popup menu then hides it.
        return false;
    }
    
	/**
	 * Proceed with the action.
	 *
	 * @param silent <b>true</b> to apply without user interaction
	 */
	public abstract void apply(boolean silent);


	/**
	 * Check if action must be present on menu/context
	 *
	 * @return true if must be present
	 */
	public abstract boolean mustBePresent();


    /**
     * Interactive variant. ActionStack.commit() uses apply(true) instead.
     */
    public void apply() { apply(false); }


	@Override
	public String toString()
	{
		return new 	String(	 "handler class = " + getClass().getName()
						+ "\n- internal # = " + super.toString()
						+ "\n- depends = " + mFeature
						+ " - id = " + mId
						+ " - group = " + mGroup
						+ " - icon id = " + mIconId
						+ " - text id = " + mTextId
						+ " - toast id = " + mToastId
						+ "\n");
	}

	/**
	 * A drawable to be set as the icon.
	 * @return drawable
	 */
	public Drawable getIcon()
	{
		System.gc();
		// Requires setContext() first. An icon id of 0 yields null without touching resources.
		return 0 == mIconId ? null : ContextCompat.getDrawable(mContext, mIconId);
	}

	/**
	 * The text to be used as label.
	 * @return a string
	 */
	public String getText()
	{
		// Requires setContext() first and a valid string resource in mTextId.
		return mContext.getString(mTextId);
	}

	/**
	 * A method to distinguish XML tags that match a given Action subclass.
	 *
	 * <i>Note : this is why loadDataFrom() cannot be 'part' of the constructor
	 * but must happens AFTER its called (as the object won't be created
	 * otherwise).</i>
	 *
	 * Default to simple name comparison ignoring case. Thus matching XML tag must
	 * be the same name. You may override this to support 'aliases' in
	 * tag names.
	 *
	 * @param xmlTag
	 *            the XML tag to be matched against current class
	 * @return <b>true</b> if <b>xmlTag</b> is an acceptable match, false
	 *         otherwise
	 */
	boolean matchXMLTag(final String xmlTag)
	{
		// Case-insensitive comparison: tag "callback" matches class CallBack.
		return this.getClass().getSimpleName().equalsIgnoreCase(xmlTag);
	}

	/**
	 * Attach current action to a context.
	 * @param context a context
	 */
	public void setContext(final Context context)
	{
		 mContext = context;
	}


	/**
	 * Retrieve group identifier
	 * @return The action group ID
	 */
	int getGroup()
	{
		return mGroup;
	}

	/**
	 * Retrieve unique action identifier
	 * @return The action unique ID
	 */
	public int getId()
	{
		return mId;
	}


	/**
	 * {@link Configuration#isOperatorEnabled} switch name (null if none)
	 *
	 * @brief getFeature
	 * @return The action feature dependency string
	 */
	String getFeature()
	{
		return mFeature;
	}

    /**
     * Actions flagged as used are left out of the popup menu. copy() carries the flag over.
     */
    public void alreadyUsed(boolean used)
    {
        mAlreadyUsed = used;
    }

    public boolean alreadyUsed()
    {
        return mAlreadyUsed;
    }
}
