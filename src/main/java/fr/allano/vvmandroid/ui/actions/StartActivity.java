package fr.allano.vvmandroid.ui.actions;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.ui.Extras;
import fr.allano.vvmandroid.ui.activity.Navigation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of the generic start activity Actions (eg., Go_To_* Actions).
 */
public class StartActivity extends Action {
    // Attribute of the action tag giving the class name of the target activity.
    private static final String XML_ATTR_ACTIVITY = "activity";
    // Nested tag whose first attribute is passed as an extra to the target activity.
    private static final String XML_TAG_EXTRA = "extra";

    /** Intent used to launch the Activity corresponding to the Action */
    private final Intent mIntent = new Intent();

    /**
     * Override the loadDataFrom() from Action class to compute internal data
     * for the Action parsing the target activity's class name and the nested
     * extra tags.
     *
     * @param parser an XmlResourceParser to loadDataFrom() the data from.
     * @return whether or not all the data were successfully loaded.
     * @throws XmlPullParserException if an XML pull parser exception occurs, from super.loadDataFrom().
     *
     * @see fr.allano.vvmandroid.ui.actions.Action#loadDataFrom for the
     * extra attributes.
     */
    @Override
    protected boolean loadDataFrom(XmlResourceParser parser) throws XmlPullParserException {
        // If the base attributes fail to load, the action is rejected before any activity lookup.
        if (!super.loadDataFrom(parser)) return false;

        // Load Activity's name for the target class and parse it;
        String activityClass = parser.getAttributeValue(null, XML_ATTR_ACTIVITY);
        Class<?> activityClazz;
        try {
            // The attribute must be a fully qualified class name. If the class is not found, the
            // action is not loaded.
            activityClazz = Class.forName(activityClass);
            mIntent.setClass(Application.getContext(), activityClazz);
        } catch (ClassNotFoundException e1) {
            // Unknown activity class: the action cannot be loaded.
            return false;
        }

        // Add the description of the action as a parameter in the intent to give the final title:
        mIntent.putExtra(Extras.EXTRA_ACTIVITY_TITLE, mTextId);

        // Then load the 'extra'-tagged extras until the end of the action tag:
        while ((XmlPullParser.END_TAG != parser.getEventType()) || !matchXMLTag(parser.getName())) {
            int type;
            // The loop reads until the closing tag of this action element, so extras from other
            // actions are never picked up.
            try {
                type = parser.next();
            } catch (IOException e) {
                return false;
            }
            if (XmlPullParser.START_TAG == type && XML_TAG_EXTRA.equals(parser.getName())) {
                // Only the first attribute of each extra tag is used: its name becomes the key and
                // its value the string value. For example, <extra mode="x"/> adds "mode" = "x".
                mIntent.putExtra(parser.getAttributeName(0), parser.getAttributeValue(0));
            }
        }

        return true;
    }

    /**
     * The silent flag is ignored: starting an activity gives no toast.
     */
    @Override
    public void apply(@SuppressWarnings("unused") boolean silent) {
        mContext.startActivity(mIntent);
    }

    @Override
    public boolean mustBePresent() {
        // This Action must be included in list only if StartActivity's
        // context is a Navigation's one.
        return (mContext instanceof Navigation);
    }
}
