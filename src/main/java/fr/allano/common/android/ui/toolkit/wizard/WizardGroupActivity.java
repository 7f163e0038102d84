/*
 * Runs a multi-step wizard inside one activity group. The pages listed in an XML setup resource
 * are loaded at creation. Each step's activity is started through the local activity manager, and
 * its window view is placed in a content zone. mPosition indexes the current page; next, previous
 * and launchCurrent move it and redisplay, and reaching the end page starts its chain target and
 * finishes the group. The validate button re-sends the current page's intent with a validate
 * extra, and the child answers by calling acknowledgeValidate. A child that finishes while being
 * started is caught through mStartingActivity, and its page is skipped.
 */
package fr.allano.common.android.ui.toolkit.wizard;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.allano.common.android.ui.toolkit.ActivityGroup;
import fr.allano.vvmandroid.R;

import java.util.ArrayList;

public class WizardGroupActivity extends ActivityGroup {
    public static final String EXTRA_WIZARD_VALIDATE = WizardGroupActivity.class.getName() + ".validate";

    private static final int INVALID_POSITION = -1;

    private static final LinearLayout.LayoutParams LAYOUT_PARAMS = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

    /**
     * Pages in setup-file order, as built by WizardSetupLoader; after a full parse the end page is
     * the last entry.
     */
    ArrayList<WizardPage> mPages;
    /**
     * Index into mPages; it stays -1 only when the loaded list is empty, otherwise it starts at 0.
     */
    int mPosition = INVALID_POSITION;

    protected ViewGroup mActivitiesZone;
    protected Button mValidateButton;
    protected WebView mHeader;

    private final int mWizardSetupId;
    private final int mWizardLayoutId;
    private PageFactory mFactory;
    /**
     * Uses the default factory, which builds plain WizardPage instances.
     */
    public WizardGroupActivity(final int wizardSetupResId, final int wizardLayoutId) {
        this(wizardSetupResId, wizardLayoutId, new PageFactory());
    }

    public WizardGroupActivity(final int wizardSetupResId, final int wizardLayoutId, final PageFactory factory) {
        mWizardSetupId = wizardSetupResId;
        mWizardLayoutId = wizardLayoutId;
        mFactory = factory;
    }

    /**
     * The page intent is cloned so that the validate extra never sticks to the shared intent held
     * by the page; later normal launches of that page therefore arrive without it.
     */
    private final View.OnClickListener mValidateListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final WizardPage page = mPages.get(mPosition);
            // The same activity id is reused, so the single-top child already running receives
            // this intent as a new intent rather than a new instance, and it is expected to call
            // acknowledgeValidate.
            mManager.startActivity(String.valueOf(page.getId()),
                    ((Intent) page.getIntent().clone()).putExtra(EXTRA_WIZARD_VALIDATE, true));
        }
    };

    private final View.OnClickListener mSkipListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            while (!isLast() && !mPages.isEmpty()) {
                final WizardPage page = mPages.get(++mPosition);
                if (page.isSkipStopper()) {
                    break;
                }
            }
            launchCurrent(true);
        }
    };

    private final View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            finish();
        }
    };

    ///////
    // BEGIN Activity
    ///////
    final LocalActivityManager mManager = getLocalActivityManager();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pages must be loaded before launchCurrent below, which reads mPages at mPosition.
        mPages = (new WizardSetupLoader(this, mWizardSetupId, mFactory)).getPages();

        if (mPages.isEmpty()) {
            mPosition = INVALID_POSITION;
        } else {
            mPosition = 0;
        }

        // Standard case: no specific view display
        if (android.R.id.empty == mWizardLayoutId) {
            // Without a wizard layout there is no header or validate button, so mHeader and
            // mValidateButton stay null; updateContainer and updateButton check for that.
            mActivitiesZone = (ViewGroup) getWindow().getDecorView();
        } else {
            setContentView(mWizardLayoutId);
            mActivitiesZone = (ViewGroup) findViewById(R.id.wizard_content);
            mHeader = (WebView) findViewById(R.id.wizard_header);

            mValidateButton = (Button) findViewById(R.id.wizard_validate);
            if (mValidateButton != null) {
                mValidateButton.setOnClickListener(mValidateListener);
            }
        }

        // Passing false means that reaching an end page here still calls onWizardComplete before
        // chaining.
        launchCurrent(false);
    }
    ///////
    // END Activity
    ///////

    ///////
    // Wizard management
    ///////
    public boolean isFirst() {
        return 0 == mPosition;
    }

    public boolean isLast() {
        // For example, with two screens plus the end page (size 3), position 2 is last; an empty
        // list with position -1 also counts as last.
        return (mPages.size() - 1 <= mPosition);
    }

    /**
     * Returns false without doing anything when already on the last page; otherwise it shows the
     * next page, which may chain away if it is the end page.
     */
    public boolean next() {
        boolean moved = false;
        if (!mPages.isEmpty() && !isLast()) {
            mPosition++;
            launchCurrent(false);
            moved = true;
        }
        return moved;
    }

    public boolean previous() {
        boolean moved = false;
        if (!mPages.isEmpty() && !isFirst()) {
            mPosition--;
            launchCurrent(false);
            moved = true;
        }
        return moved;
    }

    public void enableValidate(final boolean enable) {
        mValidateButton.setEnabled(enable);
    }

    ///////
    //BEGIN chaining methods
    ///////
    public void launchCurrent(final boolean skipping) {
        // The end page is never displayed: it only starts its target, while every other page is
        // shown in the content zone.
        final WizardPage page = mPages.get(mPosition);
        if (page.isEndPage()) {
            chain(page, skipping);
        } else {
            launchPage(page);
        }
    }

    public void launchPage(final WizardPage page) {
        // A page that is not shown, because shallDisplay refused it or its activity finished
        // during creation, is passed over by advancing; this repeats until a page displays or the
        // end page chains.
        if (updateContent(page)) {
            updateContainer(page);
        } else {
            next();
        }
    }

    /**
     * The skipping flag only suppresses the onWizardComplete hook; the target is started and the
     * group finished either way.
     */
    private void chain(final WizardPage page, final boolean skipping) {
        final Intent chainTo = page.getIntent();
        // A null intent, as left when the chain_to class could not be found, makes this do nothing
        // and the wizard stays on screen.
        if (null != chainTo) {
            if (!skipping) {
                onWizardComplete();
            }
            startActivity(chainTo);
            finish();
        }
    }

    /**
     * Empty hook for subclasses, called just before chaining unless the chain was reached by
     * skipping.
     */
    public void onWizardComplete() {
    }
    ///////
    //END chaining methods
    ///////

    ///////
    //BEGIN display update
    ///////
    private boolean updateContent(final WizardPage page) {
        boolean shown = false;

        if (page.shallDisplay()) {
            // While this flag is set, finishFromChild throws instead of finishing, so a child that
            // finishes inside onCreate aborts this start.
            mStartingActivity = true;
            try {
                final Window window = mManager.startActivity(String.valueOf(page.getId()), page.getIntent());
                final View activityView = window.getDecorView();
                // The zone only ever holds the current page's view, so the previous page's view is
                // removed first.
                mActivitiesZone.removeAllViews();
                mActivitiesZone.addView(activityView, LAYOUT_PARAMS);
                // Focus goes to the child view so that its key handling, such as the back key in
                // HTMLActivity, receives events.
                activityView.setFocusableInTouchMode(true);
                activityView.requestFocus();
                shown = true;
            } catch (RuntimeException re) {
                // The exception from finishFromChild is expected to arrive wrapped, so its cause
                // is checked; the half-started child is then destroyed and false is returned, so
                // the caller advances.
                if (re.getCause() instanceof OnCreateActivityFinishException) {
                    mManager.destroyActivity(String.valueOf(page.getId()), true);
                } else {
                    throw re;
                }
            } finally {
                mStartingActivity = false;
            }
        }

        return shown;
    }

    @Override
    protected void onChildTitleChanged(final Activity childActivity, final CharSequence title) {
        // A child's title replaces the wizard title unless the current page sets
        // bypass_content_title.
        if (!mPages.get(mPosition).bypassContentTitle()) {
            setTitle(title);
        }
    }

    protected void updateContainer(final WizardPage page) {
        final int titleId = page.getTitleId();
        // android.R.id.empty marks an absent resource here and in the other display checks, so the
        // previous title stays when a page sets none.
        if (android.R.id.empty != titleId) {
            setTitle(titleId);
        }

        if (null != mHeader) {
            final int headerId = page.getHeaderId();
            if (android.R.id.empty == headerId) {
                // The header uses GONE so it frees its space, while a button with no text is only
                // made INVISIBLE and keeps its place.
                mHeader.setVisibility(View.GONE);
            } else {
                // The header string resource holds a URL, which is loaded into the web view.
                mHeader.loadUrl(getString(headerId));
                mHeader.setVisibility(View.VISIBLE);
            }
        }

        updateButton(mValidateButton, page.getValidateTextId());
    }

    private void updateButton(final Button button, final int textId) {
        if (null != button) {
            if (android.R.id.empty == textId) {
                button.setVisibility(View.INVISIBLE);
            } else {
                button.setText(textId);
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean mStartingActivity;

    @Override
    public void finishFromChild(final Activity child) {
        // A child finishing while it is being started is reported to updateContent()
        if (mStartingActivity) {
            throw new OnCreateActivityFinishException(child);
        } else {
            // Outside a start, a child finishing is handled the usual activity-group way.
            super.finishFromChild(child);
        }
    }

    /**
     * Called by a child after it receives the validate intent; the page's onValidation hook runs
     * before moving on, so the hook sees the page that was validated.
     */
    public void acknowledgeValidate() {
        WizardPage page = mPages.get(mPosition);
        page.onValidation();
        next();
    }

    /**
     * Custom factory to be able to create specific WizardPages
     */
    public static class PageFactory {
        /**
         * Subclasses override buildPage to return WizardPage subclasses, for example ones
         * overriding shallDisplay or onValidation; WizardSetupLoader calls it once for each
         * recognised screen tag.
         */
        protected PageFactory() {}
        protected WizardPage buildPage(final WizardPage.PageType type, final XmlResourceParser parser) {
            return new WizardPage(type, parser);
        }
    }
}
