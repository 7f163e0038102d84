/*
 * Reads the operator setup XML resource once, on the first getInstance call, into an ordered list
 * of tab resource IDs and a default tab number. The constructor walks the parser to each "tabs"
 * start tag, reads its "default" attribute and hands the parser to parseTabs, which consumes
 * events up to the matching end tag. Parsing stops at the first parser or I/O error, and values
 * read before it are kept. TabSetupLoader reads this list to decide which tabs exist and in what
 * order.
 */
package fr.allano.vvmandroid.tools;

import android.content.res.XmlResourceParser;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OperatorSettingsLoader
{
	/** XML tags */
	private static final String XML_TAG_TAB = "tab";
	private static final String XML_TAG_TABS = "tabs";
	private static final String XML_ATTR_DEFAULT = "default";
	/** Operator tab order */
	private final ArrayList<Integer> mTabOrder;
	/** Default tab */
	private int mDefaultTab;
	private static OperatorSettingsLoader mInstance = null;

	/** Reads the tab order and the default tab from the operator setup file */
	private OperatorSettingsLoader()
	{
		mTabOrder = new ArrayList<Integer>();
		mDefaultTab = 0;

		XmlResourceParser xtr = Application.getContext().getResources().getXml(R.xml.operator_setup);

		try
		{
			while (XmlPullParser.END_DOCUMENT != xtr.getEventType())
			{
				if (XmlPullParser.START_TAG == xtr.getEventType())
				{
					String tagName = xtr.getName();

					if(XML_TAG_TABS.equals(tagName))
					{
						// The attribute is read as an int and falls back to 0 when it is absent.
						mDefaultTab = xtr.getAttributeIntValue(null, XML_ATTR_DEFAULT, 0);

						// parseTabs leaves the parser on the closing "tabs" tag, so the next()
						// below moves past it. If the file has several "tabs" elements, the last
						// one wins for both the default and the list.
						parseTabs(xtr);
					}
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

	/**
	 * The first call parses the resource; later calls reuse the parsed values.
	 */
	public static synchronized OperatorSettingsLoader getInstance()
	{
		if(mInstance == null)
			mInstance = new OperatorSettingsLoader();

		return mInstance;
	}

	/**
	 * Returns the list held by the loader itself, so TabSetupLoader and any other caller share the
	 * same instance.
	 */
	public ArrayList<Integer> getTabOrder()
	{
		return mTabOrder;
	}

	public int getDefaultTab()
	{
		return mDefaultTab;
	}

	/** Collects the tab IDs until the end of the tabs element */
	private void parseTabs
	(
		XmlResourceParser xtr
	)
		throws
			XmlPullParserException,
			IOException
	{
		int eventCode;
		String tagName;

		// Clearing here makes each "tabs" element replace the IDs collected from an earlier one.
		mTabOrder.clear();

		do
		{
			// Advancing before reading skips the "tabs" start tag the caller is still positioned
			// on.
			xtr.next();
			eventCode = xtr.getEventType();
			tagName = xtr.getName();

			if (XmlPullParser.START_TAG == xtr.getEventType())
			{
				if (XML_TAG_TAB.equals(tagName))
				{
					// Get tab ID
					final int tabId = xtr.getIdAttributeResourceValue(android.R.id.empty);

					// A "tab" without an id attribute yields the android.R.id.empty fallback and
					// is left out of the order.
					if(android.R.id.empty != tabId)
					{
						mTabOrder.add(tabId);
					}
				}
			}
		}
		// Loops until the document ends or an end tag named "tabs" is met, so the end tags of
		// nested "tab" elements do not stop it.
		while
		(
			(XmlPullParser.END_DOCUMENT != eventCode)
			&&
			(
				(XmlPullParser.END_TAG != eventCode)
				||
				(! XML_TAG_TABS.equals(tagName))
			)
		);
	} // parseTabs(XmlResourceParser)
}
