package fr.allano.vvmandroid.ui.actions;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple class giving access, per XML setup, to a process that returns a list of all
 * supported actions on a message
 */
public final class ActionSetupLoader
{
    /** Log cat tag */
    private static final String TAG = Application.getApplicationTag() + ActionSetupLoader.class.getSimpleName();

    /**
     * Shared by every caller of this setup. getKnownActions() returns this list itself.
     */
    private final ArrayList<Action> mActions;

    /** One instance per XML setup resource */
    private static HashMap<Integer, ActionSetupLoader> mInstanceMap = new HashMap<Integer, ActionSetupLoader>();

    /**
     * Prevent default empty constructor from being used.
     * Instance provides action lists for different configuration (main UI, read-only UI).
     */
    private ActionSetupLoader(int configSource)
    {
        mActions = new ArrayList<>();

        /* Load actions from XML setup */
        Resources res = Application.getContext().getResources();
        XmlResourceParser parser = res.getXml(configSource);

        Action newAction = null;
        try
        {
            // Walks every event. Each start tag except the root "actions" is tried as an action.
            // Child tags are also tried unless the action's loadDataFrom() consumed them, as
            // BatchUpdate does with its <update/> tags.
            while (XmlResourceParser.END_DOCUMENT != parser.getEventType())
            {
                if ((XmlResourceParser.START_TAG == parser.getEventType())
                 && (! parser.getName().equals(XML_DOC_START_TAG)))
                {
                    /* Matching tag with an Action subclass name
                     * & loading attributes from XML into it */
                    newAction = parseAction(parser);
                    if (null != newAction)
                    {
                        mActions.add(newAction);
                    }
                }
                // After parseAction() the parser may already be on the action's end tag, so this
                // step moves past it.
                parser.next();
            }
        }
        catch (XmlPullParserException | IOException ape)
        {
            /* Parsing stops on error ; actions loaded so far are kept */
        }
        finally
        {
            parser.close();
        }
    }


    /**
     * Returns the instance for the given XML setup, creating it if needed
     * @param configSource the XML setup resource id
     * @return the loader for this setup
     */
    public static synchronized ActionSetupLoader getInstance(int configSource)
    {
        // One loader per resource id for the whole process. The XML, and the operator feature
        // checks made while loading it, are only evaluated on the first call.
        ActionSetupLoader inst = mInstanceMap.get(configSource);
        if ( null == inst)
        {
            inst = new ActionSetupLoader(configSource);
            mInstanceMap.put(configSource, inst);
        }
        return inst;
    }


    /**
     * Returns the list of known actions.
     * @return the list of known actions
     */
    public ArrayList<Action> getKnownActions()
    {
        return mActions;
    }

    /**
     * Builds an action based on the first tag of given XML parser.
     * @param xmlParser A XML parser currently on a START_TAG to be parsed for matching action.
     * @return a suited action, or null if tag doesn't match a suited action class.
     * @throws XmlPullParserException
     */
    private Action parseAction(XmlResourceParser xmlParser) throws XmlPullParserException
    {
        Action action = null;

        /* Get Action class name from first tag */
        String className = xmlParser.getName();

        /* Is there a class with this name in this package? */
        String guessedClass = buildClassName(className);

        try
        {
            // Class.forName is case-sensitive, so the tag must spell the class name exactly even
            // though matchXMLTag() ignores case. The class also needs a public no-arg constructor.
            Class<?> handlerClass = Class.forName(guessedClass);
            action = (Action) handlerClass.newInstance();

            /* Parse XML for this new action, and use result as an indicator to keep
             * it or toss it away ; if success, this action & it's XML definition match */
            if (! action.loadDataFrom(xmlParser))
            {
                /* Ensure we won't register this action */
                action = null;
            }
        }
        catch (Exception e)
        {
            // Any failure (unknown class, not an Action, bad attributes) skips only this tag with
            // a warning.
            action = null;
            Log.w(TAG, "Could not load class handling tag [" + className + "] (guessed class = " + guessedClass + ")");
        }
        return action;
    }

    /**
     * Builds & returns the Java class associated with the given tag name.
     * @param tagName the name of the XML tag (Element)
     * @return a string representing the Java class name that should match.
     */
    private String buildClassName(String tagName)
    {
        return ActionSetupLoader.class.getPackage()
                        .getName()
                        .concat(".")
                        .concat(tagName);
    }

    /** First XML tag of a setup file */
    private static final String XML_DOC_START_TAG = "actions";

}
