/*
 * Describes one wizard step as immutable data: its type, resource ids for title, header and button
 * texts, flags, and the intent that starts its activity. The XML constructor reads the attributes
 * of a screen tag; a missing resource attribute becomes android.R.id.empty, which
 * WizardGroupActivity treats as absent. HTML screens get an HTMLActivity intent, and custom
 * screens get an intent for a class named in the content attribute. The package-private
 * constructor builds the end page, whose intent targets the chain_to class. shallDisplay and
 * onValidation are hooks that subclasses built by a PageFactory can override.
 */
package fr.allano.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import fr.allano.common.android.ui.toolkit.Application;

public class WizardPage {
    // Wizard extras
    public static final String EXTRA_WIZARD_MODE = WizardPage.class.getName().concat(".extras.wizard_mode");

    // XML tags
    private static final String XML_ATTR_TITLE = "title";
    private static final String XML_ATTR_HEADER = "header";
    static final String XML_TAG_CUSTOM_SCREEN = "CustomScreen";
    static final String XML_TAG_HTML_SCREEN = "HTMLScreen";
    private static final String XML_ATTR_CONTENT = "content";
    private static final String XML_ATTR_VALIDATE_TEXT = "validate_text";
    private static final String XML_ATTR_CANCEL_TEXT = "cancel_text";
    private static final String XML_ATTR_SKIP_TEXT = "skip_text";
    private static final String XML_ATTR_SKIP_STOPPER = "skip_stopper";
    private static final String XML_ATTR_BYPASS_CONTENT_TITLE = "bypass_content_title";

    public enum PageType {
        HTML_SCREEN, CUSTOM_SCREEN, END_SCREEN, INVALID_SCREEN;

        /**
         * Get the {@link PageType} if matching, returns {@link PageType#INVALID_SCREEN} otherwise
         * @param str the string to match
         * @return the corresponding page type.
         */
        static PageType fromString(final String str) {
            // Only the two screen tag names match; any other tag, including the wizard root, gives
            // INVALID_SCREEN, so END_SCREEN is produced only by the chain_to constructor.
            return (str.equals(XML_TAG_HTML_SCREEN)) ? HTML_SCREEN : ((str.equals(XML_TAG_CUSTOM_SCREEN)) ? CUSTOM_SCREEN
                    : INVALID_SCREEN);
        }
    };

    // ///////
    // MEMBERS
    // ///////
    private final PageType mType;
    private final int mId;
    private final int mTitleId;
    private final int mHeaderId;
    private final Intent mIntent;
    private final int mValidateTextId;
    private final int mCancelTextId;
    private final int mSkipTextId;
    private final boolean mSkipStopper;
    private final boolean mBypassTitle;

    // ///////
    // CONSTRUCTORS
    // ///////

    /**
     * Technical constructor for the ending page.
     * @param chainTo the chaining target
     */
    WizardPage(final String chainTo) {
        mType = PageType.END_SCREEN;
        // The end page is chained to directly and never started through the activity manager, so
        // its id is not used as an activity key.
        mId = android.R.id.empty; // Initially, a special ID (e.g. empty id)
        mTitleId = android.R.id.empty;
        mHeaderId = android.R.id.empty;
        mValidateTextId = android.R.id.empty;
        mCancelTextId = android.R.id.empty;
        mSkipTextId = android.R.id.empty;
        mSkipStopper = false;
        mBypassTitle = false;

        Intent intent = null;
        try {
            // The chain target is a fully qualified class name; if it cannot be loaded the intent
            // stays null and the wizard does not chain.
            intent =
                    new Intent().setClass(Application.getContext(), Class.forName(chainTo))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } catch (final ClassNotFoundException e) {
            intent = null;
        }
        mIntent = intent;
    }

    /**
     * Constructor from the XML parser.
     * @param pType
     * @param parser
     */
    protected WizardPage(final PageType pType, final XmlResourceParser parser) {
        mType = pType;

        // The id is turned into the activity-manager key with String.valueOf, so pages without an
        // id all share the same default key.
        mId = parser.getIdAttributeResourceValue(android.R.id.empty);

        mTitleId = parser.getAttributeResourceValue(null, XML_ATTR_TITLE, android.R.id.empty);
        mHeaderId = parser.getAttributeResourceValue(null, XML_ATTR_HEADER, android.R.id.empty);

        if (PageType.HTML_SCREEN == pType) {
            // Here content is a string resource whose text is the URL that HTMLActivity loads.
            mIntent = HTMLActivity.asIntent(parser.getAttributeResourceValue(null, XML_ATTR_CONTENT, android.R.id.empty));
        } else if (PageType.CUSTOM_SCREEN == pType) {
            Intent intent = null;
            try {
                // For custom screens content is a plain class name, not a resource; the single-top
                // flag lets a validate relaunch reach the running instance, and the wizard-mode
                // extra tells the activity it runs inside a wizard.
                intent = new Intent()
                .setClass(Application.getContext(), Class.forName(parser.getAttributeValue(null, XML_ATTR_CONTENT)));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_WIZARD_MODE, true);
            } catch (final ClassNotFoundException e) {
                intent = null;
            }
            mIntent = intent;
        } else {
            mIntent = null;
        }

        mValidateTextId = parser.getAttributeResourceValue(null, XML_ATTR_VALIDATE_TEXT, android.R.id.empty);
        mCancelTextId = parser.getAttributeResourceValue(null, XML_ATTR_CANCEL_TEXT, android.R.id.empty);
        mSkipTextId = parser.getAttributeResourceValue(null, XML_ATTR_SKIP_TEXT, android.R.id.empty);
        // A page with skip_stopper set is where a skip stops advancing; the default is false.
        mSkipStopper = parser.getAttributeBooleanValue(null, XML_ATTR_SKIP_STOPPER, false);
        mBypassTitle = parser.getAttributeBooleanValue(null, XML_ATTR_BYPASS_CONTENT_TITLE, false);
    }

    // ///////
    // ACCESSORS
    // ///////
    public PageType getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getHeaderId() {
        return mHeaderId;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getValidateTextId() {
        return mValidateTextId;
    }

    public int getCancelTextId() {
        return mCancelTextId;
    }

    public int getSkipTextId() {
        return mSkipTextId;
    }

    public boolean isSkipStopper() {
        return mSkipStopper;
    }

    public boolean bypassContentTitle() {
        return mBypassTitle;
    }

    /**
     * WizardGroupActivity chains to this page's intent instead of displaying it.
     */
    public boolean isEndPage() {
        return (
                PageType.END_SCREEN == mType
                );
    }
    // ///////
    // CHECKS
    // ///////

    /**
     * return true if this screen shall be displayed.
     * @return
     */
    protected boolean shallDisplay() {
        // Always true here; a subclass returning false makes WizardGroupActivity pass over the
        // page.
        return true;
    }

    /**
     * Callback to be executed on validation.
     * Hook for later use
     */
    protected void onValidation() {
        // do nothing; user's discretion
    };


}
