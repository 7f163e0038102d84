package fr.allano.vvmandroid.ui.actions;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.database.Cursor;

import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.TabSetupLoader;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.activity.Navigation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Action aimed at updating (in screaming capital letters : BATCH UPDATING) a group
 * of messages at a time.
 */
public class BatchUpdate extends Action
{
	/** Keywords used in XML description */
	private static final String XML_ATTR_FILTER  = "filter";
	private static final String XML_TAG_UPDATE = "update";
	private static final String XML_ATTR_TAB = "tab";	
	private static final String XML_ATTR_CONFIRM_TITLE = "confirmation_title";
	private static final String XML_ATTR_CONFIRM_ICON = "confirmation_icon";
	private static final String XML_ATTR_CONFIRM_BODY = "confirmation_body";
	private static final String XML_ATTR_CONFIRM_ALLOW= "confirmation_allow";
	private static final String XML_ATTR_CONFIRM_DENY = "confirmation_deny";

	/** Internal SQL where expression */
	private String mFilter = null;

	/** Associated tab id */
	private int mTabId;

	/** Values to update */
	private final ContentValues mUpdateValues = new ContentValues();

	private int mConfirmTitleId = 0,
				mConfirmIconId = 0,
				mConfirmBodyId = 0,
				mConfirmDenyId = 0,
				mConfirmAllowId = 0;

	@Override
	protected boolean loadDataFrom(XmlResourceParser xmlParser) throws XmlPullParserException
	{
		boolean loadResult = super.loadDataFrom(xmlParser);

		if (loadResult)
		{
			mFilter = xmlParser.getAttributeValue(null, XML_ATTR_FILTER);
            // Excludes rows whose SYNC is the DELETED value but keeps rows with no SYNC. For
            // example, filter READ=1 becomes (READ=1)AND (SYNC != "<DELETED value>" OR SYNC IS
            // NULL).
            mFilter = "(" + mFilter + ")"
                    + "AND (SYNC != \"" + Message.SyncState.DELETED.value() + "\" OR SYNC IS NULL)";
			// Compared with the current tab in mustBePresent() and with tab_untagged_read in
			// checkNotReadOnly().
			mTabId = xmlParser.getAttributeResourceValue(null, XML_ATTR_TAB, 0);

			/* By default, use [text] param */
			mConfirmTitleId = xmlParser.getAttributeResourceValue(null, XML_ATTR_CONFIRM_TITLE, mTextId);

			/* By default, use [icon] param */
			mConfirmIconId = xmlParser.getAttributeResourceValue(null, XML_ATTR_CONFIRM_ICON, mIconId);

			/* No body by default, which means no confirmation */
			mConfirmBodyId = xmlParser.getAttributeResourceValue(null, XML_ATTR_CONFIRM_BODY, 0);

			/* Default string for un-customized Allow/Deny buttons */
			mConfirmAllowId = xmlParser.getAttributeResourceValue(null, XML_ATTR_CONFIRM_ALLOW, android.R.string.ok);
			mConfirmDenyId = xmlParser.getAttributeResourceValue(null, XML_ATTR_CONFIRM_DENY, android.R.string.cancel);

			/* Dig to encapsulated <update/> tags */
			while (XmlResourceParser.END_TAG != xmlParser.getEventType()
			    || ! matchXMLTag(xmlParser.getName()))
			{
				int token;
                try
				{
					token = xmlParser.next();
				}
				catch (IOException ioe) { return false; }

				if ((XmlResourceParser.START_TAG == token)
				 && (XML_TAG_UPDATE.equals(xmlParser.getName())))
				{
					mUpdateValues.put(xmlParser.getAttributeName(0), xmlParser.getAttributeValue(0));
				}
			}
		}

		return loadResult;

	}

	/**
	 * Showing up a confirmation pop-up if needed
	 * @return True if the pop-up was shown
	 */
	private boolean askConfirmationIfNeeded()
	{
	    // A confirmation is shown only when a body resource is set. The update then runs from the
	    // positive button, after this method has returned true.
	    boolean showed = false;

	    /* Check whether a confirmation dialog is needed for this kind of action */
    	if (mConfirmBodyId != 0)
    	{
            /* Show a prompt that shall be confirmed */
            new AlertDialog.Builder(mContext)
                .setIcon(mConfirmIconId)
                .setTitle(mConfirmTitleId)
                .setMessage(mConfirmBodyId)
                .setPositiveButton(mConfirmAllowId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        /* Triggering batch update */
                        toastResult(batchUpdate());
                    }
                })
                .setNegativeButton(mConfirmDenyId, null)
                .show();

            showed = true;
    	}
    	return showed;
	}

	/**
	 * Overriding the generic apply function to add a confirmation prompt
	 */
    @Override
	public void apply(final boolean silentMode)
	{
	    // Silent mode skips the read-only check, confirmation and toast. The dialog for zero
	    // updated rows can still appear.
	    if (silentMode)
        {
	        batchUpdate();
        }
	    /* Check if we are in read-only mode */
	    else if (checkNotReadOnly())
		{
		    if (! askConfirmationIfNeeded())
	        {
	            /* No confirmation needed */
	            toastResult(batchUpdate());
	        }
		}
	}

	/**
	 * Shows a notification and prevents action if we are in read-only mode
	 */
	private boolean checkNotReadOnly()
	{
		/* Readonly && tab == UNTAGGED_READ */
		boolean isInTabRead = R.id.tab_untagged_read == mTabId;
		// Blocks only in read-only mode, and only for the action bound to the untagged read tab.
		boolean result = true;

		if (VVMApplication.readOnlyMode() && isInTabRead)
		{
			/* Dialog to warn user that selection reduce in Read Only Mode */
			new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.action_warn_read_only_title)
					.setMessage(R.string.action_warn_read_only_msg).setNeutralButton(android.R.string.ok, null)
					.show();
			result = false;
		}

		return result;
	}

	/**
	 * Does the actual batch update job
	 * @return The number of changed items
	 */
	int batchUpdate()
	{
		// Count of rows changed by the update, whatever values are set. Zero brings up the error
		// dialog below.
		int updatedRows = mContext.getContentResolver().update(
				VVMProvider.Messages.CONTENT_URI,
				mUpdateValues, mFilter, null);

    	/* Nothing was updated : warn the user */
		if (updatedRows == 0)
		{		
			new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.action_delete_error_title)
					.setMessage(R.string.action_delete_error_msg)
					.setNeutralButton(android.R.string.ok, null)
					.show();		
		}

        return updatedRows;
	}

	/**
	 * Shows a small notification for the given number of updated items
	 * @param updatedRows The number of updated items
	 */
	void toastResult(int updatedRows)
	{
		//note : some action maybe hasn't toast stuff
		if ((updatedRows > 0) && (0 != mToastId))
		{
		    // Shown only when rows changed and a toast resource is defined.
		    ToastManager.getInstance().shortQuantityToast(mContext, mToastId, updatedRows);
		}
	}

	@Override
	public boolean shallBeDisabled()
    {
		// Runs a query on every call. The action is disabled when no row matches the filter, or
		// when no cursor comes back.
		Cursor cursor = mContext.getContentResolver().query(
				VVMProvider.Messages.CONTENT_URI,
				new String[] {"_id"}, mFilter, null, null);

		boolean result = true;
		if (cursor != null)
		{
			result = cursor.getCount() == 0;
			cursor.close();
		}

		return result;
    }

	/**
	 * Present only on the tab this action is bound to
	 *
	 * @see Action#mustBePresent()
	 */
	@Override
	public boolean mustBePresent()
	{
	    /* Should be a Navigation class (as long as we don't have to operate on other multi-panels) */
	    if (Navigation.class.isInstance(mContext))
	    {
	        /* Simple trash icon to show on a tab where it shall be shown */
	        TabSetupLoader.TabInfo tab = ((Navigation)mContext).getCurrentTab();
	        // Present only in a Navigation context whose current tab is the one this action is
	        // bound to.
	        if ((null != tab) && (tab.getId() == mTabId))
	        {
	            return true;
	        }
	    }

	    /* Whatever it was or happened, it belongs not there anymore */
	    return false;
	}

}
