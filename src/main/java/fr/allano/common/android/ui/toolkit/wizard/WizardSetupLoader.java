/*
 * Reads a wizard setup XML resource into an ordered page list. It walks the pull-parser events:
 * the chain_to attribute of the wizard tag creates the end page, and every recognised screen tag
 * becomes a page through the given factory. The end page is appended after all screens, so it sits
 * at the final index that the group reaches last. On a parse or I/O error the constructor returns
 * early with the pages read so far, and the parser is closed in every case.
 */
package fr.allano.common.android.ui.toolkit.wizard;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse the Wizard configuration file to extract the pages configuration.
 */
public class WizardSetupLoader {
    private static final String XML_TAG_WIZARD = "wizard";
    private static final String XML_ATTR_CHAINTO = "chain_to";

    private final ArrayList<WizardPage> mPages;

    public WizardSetupLoader(final Context context, final int xmlResId, final WizardGroupActivity.PageFactory factory) {
        mPages = new ArrayList<WizardPage>();

        final XmlResourceParser parser = context.getResources().getXml(xmlResId);

        WizardPage endPage = null;
        try {
            while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    if (XML_TAG_WIZARD.equals(parser.getName())) {
                        final String chainTo = parser.getAttributeValue(null, XML_ATTR_CHAINTO);
                        if (null != chainTo) {
                            endPage = new WizardPage(chainTo);
                        }
                    } else {
                        final WizardPage.PageType pType = WizardPage.PageType.fromString(parser.getName());
                        if (WizardPage.PageType.INVALID_SCREEN != pType) {
                            // The factory reads attributes at the parser's current tag, so it must
                            // run before parser.next() moves on.
                            mPages.add(factory.buildPage(pType, parser));
                        }
                    }
                }
                parser.next();
            }
        } catch (final XmlPullParserException pe) {
            // Returning here skips appending the end page, but the finally block still closes the
            // parser.
            return;
        } catch (final IOException ioe) {
            return;
        } finally {
            parser.close();
        }
        mPages.add(endPage);
    }

    final ArrayList<WizardPage> getPages() {
        return mPages;
    }
}
