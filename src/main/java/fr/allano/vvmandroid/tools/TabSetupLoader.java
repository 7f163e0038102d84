/*
 * Builds, once, an ordered map from tab resource ID to TabInfo by reading the tabs setup XML,
 * keeping only the tabs listed by OperatorSettingsLoader. The map is first seeded with every
 * operator tab ID mapped to null, so insertion order follows the operator order, not the order of
 * the setup file. parseTabTag turns a "tab" start tag into mCurrentTabInfo, and only the matching
 * end tag commits it to the map. Operator tabs that are missing or invalid in the setup file keep
 * a null value. TabInfo holds each tab's resources, SQL filters and the activity that opens it.
 */
package fr.allano.vvmandroid.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TabSetupLoader {
	/**	Configuration */
	protected static Configuration mConf = VVMApplication.getConfiguration();
	/** XML tags */
	private static final String XML_TAG_TAB = "tab";
	private static final String XML_ATTR_TEXT = "text";
	private static final String XML_ATTR_ICON = "icon";
	private static final String XML_ATTR_FILTER = "filter";
	private static final String XML_ATTR_COUNT_FILTER = "count_filter";
	private static final String XML_ATTR_ACTIVITY = "activity";
	private static final String XML_ATTR_EXTERNAL = "external";
	private static final String XML_ATTR_GROUP_ON = "group_on";
	private static final String XML_ATTR_GROUP_OFF = "group_off";
	private static final String XML_ATTR_DEPENDENCY = "dependency";

	protected static Context mContext = Application.getContext();
	/** Cached tab informations */
	private final LinkedHashMap<Integer, TabInfo> mTabInfos;
	/** Current TabInfo instance being built */
	private TabInfo mCurrentTabInfo;
	/** Operator tab order */
	private final ArrayList<Integer> mTabOrder;
	/** Default tab */
	private final int mDefaultTab;
	private static TabSetupLoader mInstance = null;

	/** Builds up the tab info array based on the setup file */
	private TabSetupLoader()
	{
		mTabInfos = new LinkedHashMap<>();
		mCurrentTabInfo = null;
		// Calling OperatorSettingsLoader here parses the operator file first if it has not been
		// parsed yet, and keeps the same list instance.
		mTabOrder = OperatorSettingsLoader.getInstance().getTabOrder();
		mDefaultTab = OperatorSettingsLoader.getInstance().getDefaultTab();

		// Seeding fixes the key order; a later put on an existing key replaces the null value
		// without moving the key.
		for(int tabId : mTabOrder)
			mTabInfos.put(tabId, null);

		XmlResourceParser xtr = Application.getContext().getResources().getXml(R.xml.tabs_setup);

		try
		{
			while (XmlPullParser.END_DOCUMENT != xtr.getEventType())
			{
				switch (xtr.getEventType())
				{
					case XmlPullParser.START_TAG:
						if(xtr.getName().equals(XML_TAG_TAB))
						{
							// When the tag is rejected, any tab still open is discarded as well,
							// so a "tab" nested inside another drops both of them.
							boolean isValidTag = parseTabTag(xtr);

							// Panic: cancel addition
							if(! isValidTag)
								mCurrentTabInfo = null;
						}
						break;

					case XmlPullParser.END_TAG:
						if
						(
							xtr.getName().equals(XML_TAG_TAB)
							&&
							(mCurrentTabInfo != null)
						)
						{
							// A duplicate tab ID later in the file overwrites the earlier entry
							// but keeps its position.
							mTabInfos.put(mCurrentTabInfo.getId(), mCurrentTabInfo);
							mCurrentTabInfo = null;
						}
						break;
				}
				xtr.next();
			}
		}
		catch (XmlPullParserException | IOException ex)
		{
		}
		finally
		{
			xtr.close();
		}
	}

	public static synchronized TabSetupLoader getInstance()
	{
		if(mInstance == null)
			mInstance = new TabSetupLoader();

		return mInstance;
	}

	/**
	 * Values can be null for operator tabs that had no valid entry in the setup file.
	 */
	public LinkedHashMap<Integer, TabInfo> getTabInfos()
	{
		return mTabInfos;
	}

	public int getDefaultTab()
	{
		return mDefaultTab;
	}

	/** Get basic Tab metadata */
	private boolean parseTabTag(XmlResourceParser xtr)
	{
		boolean returnValue = true;

		// Get tab ID (i.e: 'messaging', 'activation', ...)
		final int tabId = xtr.getIdAttributeResourceValue(android.R.id.empty);

		// A tab without an id attribute gets the android.R.id.empty fallback and is rejected.
		if(android.R.id.empty == tabId)
		{
			returnValue = false;
		}
		else
		{
			// A tab start seen while another tab is still open is rejected.
			if(mCurrentTabInfo != null)
			{
				returnValue = false;
			}
			else
			{
				// Rejecting IDs that are not in the operator order means the map never gains keys
				// beyond the seeded ones.
				if(! mTabOrder.contains(tabId))
				{
					returnValue = false;
				}
				else
				{
					// Get feature dependency
					String featureFilter = xtr.getAttributeValue(null, XML_ATTR_DEPENDENCY);

					// Get text resource
					final int tabTextId = xtr.getAttributeResourceValue(null, XML_ATTR_TEXT, android.R.id.empty);
					// The text and icon resources are required; the filter, count filter, grouping
					// and dependency attributes are optional and are null when absent.
					if(android.R.id.empty != tabTextId)
					{
						// Get icon resource
						final int tabIconId = xtr.getAttributeResourceValue(null, XML_ATTR_ICON, android.R.id.empty);

						if(android.R.id.empty != tabIconId)
						{
							// Get query
							String tabQuery = xtr.getAttributeValue(null, XML_ATTR_FILTER);

							// Get count query
							String tabCountQuery = xtr.getAttributeValue(null, XML_ATTR_COUNT_FILTER);

							// Get grouping specialization
							String groupingOn = xtr.getAttributeValue(null, XML_ATTR_GROUP_ON);
							String groupingOff = xtr.getAttributeValue(null, XML_ATTR_GROUP_OFF);

							// Get activity class name
							String activityClassName = xtr.getAttributeValue(null, XML_ATTR_ACTIVITY);

							// The activity attribute must hold a fully qualified class name that
							// Class.forName can load; otherwise the tab is rejected.
							if( (activityClassName == null) || (activityClassName.length() == 0) )
							{
								returnValue = false;
							}
							else
							{
								// Get activity class
								Class<?> activityClass;

								try
								{
									activityClass = Class.forName(activityClassName);
								}
								catch (ClassNotFoundException e)
								{
									returnValue = false;
									return returnValue;
								}
								// Get external status
								boolean isExternal = xtr.getAttributeBooleanValue(null, XML_ATTR_EXTERNAL, false);

								// Context information instance
								mCurrentTabInfo =
									new TabInfo
									(
										tabId,
										tabTextId,
										tabIconId,
										tabQuery,
										tabCountQuery,
										activityClass,
										featureFilter,
										isExternal,
										groupingOn,
										groupingOff
									);
							}
						}
						else
						{
							returnValue = false;
						}
					}
					else
					{
						returnValue = false;
					}
				}
			}
		}
		return returnValue;
	} // parseTabTag(XmlResourceParser)

	/** Tab information container */
	public final class TabInfo
	{
		private final int mId,
			mNameId,
			mIconId;
		private final String mFilter, mCountFilter;
		private final Class<?> mActivityClass;
		private final String mFeature;
		private final boolean mExternal;
		private final String mGroupOn, mGroupOff;

		/**
		 * TabInfo is an inner class, so it needs a TabSetupLoader instance; it is only built by
		 * parseTabTag.
		 */
		TabInfo
		(
			int id,
			int name,
			int icon,
			String filter,
			String countFilter,
			Class<?> activityClass,
			String feature,
			final boolean external,
			String groupOn,
			String groupOff
		)
		{
			this.mId = id;
			this.mNameId = name;
			this.mIconId = icon;
			// Every tab filter also excludes messages whose SYNC is DELETED. Rows with NULL SYNC
			// are kept. A tab without filter keeps only that exclusion.
			this.mFilter = (filter == null ? "" : "(" + filter + ")AND ") + "(SYNC != \"" + Message.SyncState.DELETED.value() + "\" OR SYNC IS NULL)";
			this.mCountFilter = countFilter;
			this.mActivityClass = activityClass;
			this.mFeature = feature;
			this.mExternal = external;
			this.mGroupOn = groupOn;
			this.mGroupOff = groupOff;
			// Each built tab passes its dependency feature to setOperatorEnabled, and that feature
			// is null when the XML has no dependency attribute.
			mConf.setOperatorEnabled(mFeature);
		}

		public int getId()
		{
			return mId;
		}

		public int getNameId()
		{
			return mNameId;
		}

		public int getIconId()
		{
			return mIconId;
		}

		public String getFilter()
		{
			return mFilter;
		}

		/**
		 * Returns null when the tab has no count_filter. Otherwise it wraps both filters, so
		 * filter "X" with count filter "Y" gives "((X)AND (SYNC ...)) AND (Y)".
		 */
		public String getCountFilter()
		{
			if( (mCountFilter == null) )
				return null;

			if( (mFilter == null) )
				return mCountFilter;

			// The capacity is the two lengths plus 10, one more than the 9 added characters, so
			// the builder never has to grow.
			StringBuilder stringBuilder = new StringBuilder(2 + mFilter.length() + 7 + mCountFilter.length() + 1);
			stringBuilder.append('(');
			stringBuilder.append(mFilter);
			stringBuilder.append(')');
			stringBuilder.append(" AND ");
			stringBuilder.append('(');
			stringBuilder.append(mCountFilter);
			stringBuilder.append(')');

			return stringBuilder.toString();
		}

		public boolean isEnabled()
		{
			// Whether the tab is enabled depends on the user setting for its dependency feature,
			// read at each call.
			return mConf.isUserEnabled(mFeature);
		}

		public boolean isExternal()
		{
			return mExternal;
		}

		public String getFeature()
		{
			return mFeature;
		}

		/**
		 * The intent carries the combined filter, not the count filter, along with the title
		 * resource and the grouping strings as extras.
		 */
		public Intent getIntent()
		{
			Intent intent = new Intent();

			intent.setClass(mContext, mActivityClass);
			intent.putExtra("fr.allano.vvmandroid.ui.intent.extra.specialization", mFilter);
			intent.putExtra("fr.allano.vvmandroid.ui.intent.extra.title", mNameId);
			intent.putExtra("fr.allano.vvmandroid.ui.intent.extra.group.on", mGroupOn);
			intent.putExtra("fr.allano.vvmandroid.ui.intent.extra.group.off", mGroupOff);

			return intent;
		}
	} // TabInfo
}
