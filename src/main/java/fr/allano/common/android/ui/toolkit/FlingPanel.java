package fr.allano.common.android.ui.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fr.allano.vvmandroid.R;

/**
 * <p>
 * This class actually implements a view flipper supporting fling gesture.
 * </p>
 * <p>
 * It could be seen as a mix between {@link Gallery} and {@link ViewFlipper}.
 * </p>
 * <p>
 * Previous control convention will be used:
 * <ul>
 * <li>fling in <b>forward</b> direction will call method
 * {@link #previousPanel()};</li>
 * <li>fling in <b>backward</b> direction will call method
 * {@link #nextPanel()};</li>
 * <li>fling in other direction shall normally have <b>no effect</b>.
 * </ul>
 * </p>
 * <p>
 * The view (panel) may be <b>updated</b> using current item properties thanks
 * to a {@link SmartUpdateAdapter} (similar to {@link Adapter}).
 * </p>
 * <p>
 * The whole process looks like a <b>circular queue</b> when cyclic.
 * </p>
 * 
 */
public class FlingPanel extends FrameLayout {
    /**
     * This enum indicates which {@link Animation} shall be used to notify panel
     * change.
     */
    private static enum Animate {
        UPDATE, // use update animations (current)
        FORWARD, // use forward animations (next)
        BACKWARD, // use backward animations (previous)
        NONE // do not use any animation
    }

    /** Constant used to indicate that no item is selected. */
    public static final int INVALID_SELECTION = AdapterView.INVALID_POSITION;

    /**
     * When true, positions wrap around the adapter count instead of stopping at either end.
     */
    private boolean mIsCyclic = false;

    /**
     * When true, forward flings select the next panel and backward flings the previous one.
     */
    boolean mInverseFlingMotion = false;

    SmartUpdateAdapter mAdapter = null;

    private final AdapterDataSetObserver mDataSetObserver = new AdapterDataSetObserver();

    /**
     * Cached adapter item count. setInvalid resets it to 0 and updatePanelCount reloads it.
     */
    int mPanelCount = 0;

    int mSelection = 0;

    /**
     * False until a panel has been set for a valid index. While false, onChanged reports
     * INVALID_SELECTION.
     */
    private boolean mValidSelection = false;

    private final ViewScrap mViews = new ViewScrap();

    View mEmptyView = null;

    /**
     * Panel currently attached and shown. It may be the empty view.
     */
    private View mVisibleView = null;

    /**
     * Panel shown before the last change, possibly still playing its out animation. The next
     * cleanupViews detaches it.
     */
    private View mGoneView = null;

    private Animation mInAnimation;

    private Animation mOutAnimation;

    private Animation mInForwardAnimation;

    private Animation mOutForwardAnimation;

    private Animation mInBackwardAnimation;

    private Animation mOutBackwardAnimation;

    private Animation mInUpdateAnimation;

    private Animation mOutUpdateAnimation;

    /**
     * Bound by bindAnimations. It is null after an UPDATE binding, but it is only read for FORWARD
     * or BACKWARD changes.
     */
    private Animation mNoFurtherAnimation;

    private Animation mNoFurtherForwardAnimation;

    private Animation mNoFurtherBackwardAnimation;

    private AdapterView.AdapterContextMenuInfo mContextMenuInfo;

    /** Indicate if touch events shall be blocked or managed. */
    private boolean mBlockTouch = false;

    /**
     * Used to determine if last change was based on user movement or not.
     * <p>
     * Set before starting animation.
     * </p>
     */
    private boolean mFromUser = false;

    /** Instance of outside listener that listens to {@link FlingPanel} events. */
    private OnPanelChangeListener mListener = null;

    /** This object listens to animation events. */
    private final Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
        // Only the incoming animation carries this listener, so start and end events follow the
        // arriving panel.
        public void onAnimationStart(Animation animation) {
            notifyChangeStart();
        }

        public void onAnimationRepeat(Animation animation) {
            // not interested
        }

        public void onAnimationEnd(Animation animation) {
            notifyChangeDone();
        }
    };

    /** This object detects fling gestures. */
    private final FlingDetector mFlingDetector = new FlingDetector(getContext()) {

        /**
         * Change panel according to the detected fling gesture.
         * 
         * @param direction
         *            direction of the fling gesture
         */
        @Override
        void onFling(Direction direction) {
            switch (direction) {
            case FORWARD:
                forwardPanel();
                break;
            case BACKWARD:
                backwardPanel();
                break;
            default:
                // not interesting
                break;
            }
        }

        /** change panel using forward operation */
        private void forwardPanel() {
            // Without inversion, a forward fling selects the previous panel and a backward fling
            // the next one.
            if (mInverseFlingMotion) {
                nextPanel();
            } else {
                previousPanel();
            }
        }

        /** change panel using backward operation */
        private void backwardPanel() {
            if (mInverseFlingMotion) {
                previousPanel();
            } else {
                nextPanel();
            }
        }
    };

    /**
     * Construct instance from code.
     * 
     * @param context
     *            under which this view is created
     */
    public FlingPanel(Context context) {
        super(context);

        initialize();
    }

    /**
     * Construct instance from XML declaration.
     * 
     * @param context
     *            under which this view is created
     * @param attrs
     *            XML attributes
     */
    public FlingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs before attribute parsing so the animations and a default empty view exist even
        // without attributes, and attributes can then override them.
        initialize();

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.FlingPanel);

        int n = attributes.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = attributes.getIndex(i);
            switch (attr) {
            case R.styleable.FlingPanel_cyclic:
                setCyclic(attributes.getBoolean(attr, false));
                break;
            case R.styleable.FlingPanel_inverseFlingMotion:
                setInverseFlingMotion(attributes.getBoolean(attr, false));
                break;
            case R.styleable.FlingPanel_panelEmptyView:
                setEmptyView(attributes.getResourceId(attr, android.R.id.empty));
                break;
            default:
                // nothing to do
                break;
            }
        }
    }

    /**
     * Set cyclic flag.
     * 
     * @param cyclic
     *            flag to set
     */
    public final void setCyclic(boolean cyclic) {
        mIsCyclic = cyclic;
    }

    /**
     * Set flag allowing to inverse forward and backward pattern if needed.
     * 
     * @param inverse
     *            flag to set
     */
    public final void setInverseFlingMotion(boolean inverse) {
        mInverseFlingMotion = inverse;
    }

    /**
     * Provide the view that shall be displayed when no item is set for this
     * panel.
     * <p>
     * This view won't be part of the {@link FlingPanel} recycled views so it
     * won't interfere with scrapping process.
     * </p>
     * 
     * @param view
     *            view that shall be displayed when not item is set
     */
    public final void setEmptyView(View view) {
        if (null == view) {
            mEmptyView = new LinearLayout(getContext());
        } else {
            mEmptyView = view;
        }
    }

    /**
     * Provide the view that shall be displayed when no item is set for this
     * panel.
     * <p>
     * This view won't be part of the {@link FlingPanel} recycled views so it
     * won't interfere with scrapping process.
     * </p>
     * 
     * @param resource
     *            ID of the view that shall be displayed when not item is set
     */
    public final void setEmptyView(int resource) {
        // android.R.id.empty, which is also the attribute default, selects a blank LinearLayout
        // instead of inflating a layout.
        if (android.R.id.empty == resource) {
            setEmptyView(null);
        } else {
            setEmptyView(LayoutInflater.from(getContext()).inflate(resource,
                    null));
        }
    }

    /**
     * Set outside listener that shall be notified for interesting but external
     * events.
     * 
     * @param listener
     *            object that will be notified when requested events happen
     */
    public void setOnPanelChangeListener(OnPanelChangeListener listener) {
        mListener = listener;
    }

    /**
     * Specify the {@link SmartUpdateAdapter} that provides data for this
     * {@link FlingPanel}.<br/>
     * The selection may be constrained to the new number of panels.
     * 
     * @param adapter
     *            that provides data to this {@link FlingPanel}
     */
    public void setAdapter(SmartUpdateAdapter adapter) {
        // Detach from the old adapter first so its change notifications no longer reach this
        // panel.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

        updateFromAdapter();
    }

    /**
     * Invalidate adapter panels count so that is will be recomputed next time
     * desired.
     */
    void setInvalid() {
        // Only the cached count is cleared. mValidSelection is left as is and is recomputed on the
        // next updateFromAdapter.
        mPanelCount = 0;
    }

    /**
     * Return the currently set {@link SmartUpdateAdapter}.
     * <p>
     * Thanks to returned object, user may query content.
     * </p>
     * 
     * @return adapter used by this {@link FlingPanel}
     */
    public SmartUpdateAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Indicate which panel shall be displayed by this {@link FlingPanel}.
     * <p>
     * The displayed panel ID is based on given <i>index</i>.
     * </p>
     * <p>
     * Current displayed panel will be reset, without animation, to the given
     * <i>index</i>, constrained to the valid range.
     * </p>
     * 
     * @param index
     *            of the panel to display, based on adapter item order
     */
    public void setCurrentPanel(int index) {
        setPanel(index, Animate.NONE, false);
    }

    /**
     * Switch to the next panel.
     */
    void nextPanel() {
        // Moving to the next item plays the backward animation, matching a backward fling
        // selecting the next panel.
        setPanel(mSelection + 1, Animate.BACKWARD, true);
    }

    /**
     * Switch to the previous panel.
     */
    void previousPanel() {
        setPanel(mSelection - 1, Animate.FORWARD, true);
    }

    /**
     * Initialize attribute core values.
     */
    private void initialize() {
        prepareAnimations();

        setEmptyView(null);
    }

    /**
     * Load an animation resource and adjust it duration to be compliant with
     * view duration.
     * 
     * @param id
     *            resource identifier of the animation resource to load
     * 
     * @return the loaded animation (with duration set according to view
     *         attributes or system preferences)
     */
    private Animation loadAnim(int id) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), id);
        long originalDuration = anim.getDuration();
        anim.setDuration(0);
        // With its own duration zeroed, the hint comes from start offset and repeat count, or for
        // an AnimationSet from its longest child. For example, children of 300 ms and 200 ms give
        // 300 ms.
        anim.setDuration(anim.computeDurationHint());

        // A zero hint means nothing supplied a duration, so the value read from the resource is
        // kept.
        if (0 == anim.getDuration()) {
            // restore duration if not specified
            anim.setDuration(originalDuration);
        }

        return anim;
    }

    /**
     * load all {@link Animation}s and keep references locally.
     */
    private void prepareAnimations() {
        mOutBackwardAnimation = loadAnim(R.anim.slide_out_backward);
        mInBackwardAnimation = loadAnim(R.anim.slide_in_backward);

        mOutForwardAnimation = loadAnim(R.anim.slide_out_forward);
        mInForwardAnimation = loadAnim(R.anim.slide_in_forward);

        mNoFurtherBackwardAnimation = loadAnim(R.anim.no_further_backward);
        mNoFurtherForwardAnimation = loadAnim(R.anim.no_further_forward);

        mOutUpdateAnimation = loadAnim(R.anim.fade_out);
        mInUpdateAnimation = loadAnim(R.anim.fade_in);
    }

    /**
     * Update locally cached {@link #mPanelCount}.
     */
    void updatePanelCount() {
        if (null == mAdapter) {
            mPanelCount = 0;
        } else {
            mPanelCount = mAdapter.getCount();
        }
    }

    /**
     * This function retrieve new data from adapter.
     */
    void updateFromAdapter() {
        updatePanelCount();

        // With no valid selection yet, only the count is refreshed. Nothing is shown until
        // setCurrentPanel or a navigation call.
        if (mValidSelection) {
            // If the displayed row id is found again, the view is rebound in place without
            // animation. Otherwise the panel at the constrained index is rebuilt with the fade
            // animation.
            if (restoreCurrentPosition()) {
                // simple value update
                mViews.updateCurrent();
            } else {
                // revalidate selected item because adapter may decided to do
                // some strange thing
                mSelection = constrainSelection(mSelection);

                // so, update it using current adapter value
                setPanel(mSelection, Animate.UPDATE, false);
            }
        }

        // An empty adapter leaves the selection invalid, e.g. selection 0 with count 0.
        mValidSelection = mSelection < mPanelCount;
    }

    /**
     * Detect if behind current position we find the one which is currently
     * selected or not.
     * <p>
     * The position correction is done next to this check if needed.
     * </p>
     * 
     * @return {@code true} if we may update simply, without processing the view
     *         by new position
     */
    private boolean restoreCurrentPosition() {
        // With no items there is nothing to match, so the caller falls back to a full rebuild.
        if (0 == mPanelCount) {
            return false;
        }

        long selectedId = mViews.getCurrentId();
        // The search starts at the old index clamped into range, e.g. selection 7 with 5 items
        // starts at 4.
        int position = Math.max(0, Math.min(mSelection, mPanelCount - 1));
        long currentId = mAdapter.getItemId(position);

        if (currentId == selectedId) {
            return true;
        }

        // The adapter chooses the direction. The walk goes one way only and fails at either end.
        boolean forward = mAdapter.shallMoveForwardFrom(mAdapter
                .getItem(position));
        // Example: the shown item had id 42 at index 3. After an insertion before it, index 3
        // holds another id, a forward walk finds 42 at index 4, and the selection becomes 4.
        while (currentId != selectedId) {
            position += forward ? 1 : -1;

            if (position < 0 || (mPanelCount - 1) < position) {
                return false;
            }

            currentId = mAdapter.getItemId(position);
        }

        mSelection = position;
        return true;
    }

    /**
     * Remove old and no more used animation from view.
     */
    private void cleanupViews() {
        if (null != mGoneView) {
            mGoneView.clearAnimation();
        }

        if (null != mVisibleView) {
            mVisibleView.clearAnimation();
        }

        removeGoneView();
    }

    /**
     * Change current displayed panel for the one related to the given
     * <i>index</i>.
     * <p>
     * This change may be done using some animation.
     * </p>
     * <p>
     * If a forward or backward animation shall be used, but requested
     * <i>index</i> doesn't change, then a <i>no-further</i> animation will be
     * displayed instead.
     * </p>
     * 
     * @param position
     *            of the adapter item for which a panel shall be displayed
     * @param animate
     *            indicate which animation shall be used to display new panel
     * @param user
     *            {@code true} if call is based on an user action
     */
    void setPanel(int position, Animate animate, boolean user) {
        // Stop animations left from the previous change and detach the panel that was sliding out,
        // so only the visible panel is attached before the next one is added.
        cleanupViews();

        bindAnimations(animate);

        position = constrainSelection(position);

        // Constraining first makes stepping past a non-cyclic end map back onto mSelection, e.g.
        // next from the last index. Then only the no-further animation plays and no listener is
        // called. In cyclic mode this happens only with a single item. Before any panel was shown
        // there is nothing to animate.
        if (position == mSelection
                && (Animate.FORWARD == animate || Animate.BACKWARD == animate)) {
            if (null != mVisibleView) {
                mVisibleView.startAnimation(mNoFurtherAnimation);
            }
            return;
        }

        // Set before setCurrentView because the listener calls it triggers, directly or at
        // animation start, read mFromUser and mSelection.
        mFromUser = user;

        mSelection = position;

        setCurrentView(position, animate);

        mValidSelection = true;
    }

    /**
     * Make given <i>position</i> value compliant with embedded adapter state.
     * 
     * @param position
     *            value of the constrained position
     * 
     * @return correct position value respecting adapter limits
     */
    private int constrainSelection(int position) {
        if (mIsCyclic && mPanelCount > 0) {
            // The Java remainder keeps the sign, so -1 % 5 gives -1 and is shifted to 4. A zero
            // count is clamped as below.
            position %= mPanelCount;
            if (position < 0) {
                position += mPanelCount;
            }
        } else {
            // With a zero count this yields 0, since min gives -1 and max lifts it to 0.
            position = Math.max(0, Math.min(position, mPanelCount - 1));
        }
        return position;
    }

    /**
     * Remove {@link FlingPanel#mGoneView} from this view.
     * <p>
     * This view shall have no animation and should not count as last item.
     * </p>
     */
    private void removeGoneView() {
        removeView(mGoneView);

        mGoneView = null;
    }

    /**
     * Manage current view update regarding selection.
     * 
     * @param position
     *            of the view to set
     * @param animate
     *            animation that shall be played during view change
     */
    private void setCurrentView(int position, Animate animate) {
        // The previously visible panel becomes the outgoing one.
        mGoneView = mVisibleView;
        final boolean first = null == mGoneView;

        // Without animation, or when nothing was shown yet, the old panel is detached at once.
        if ((Animate.NONE == animate) || (null == mGoneView)) {
            removeGoneView();
        } else {
            // A GONE child still draws while it holds an animation, so the out animation plays
            // without the old panel taking part in layout.
            mGoneView.setVisibility(GONE);
            mGoneView.startAnimation(mOutAnimation);
        }

        // ViewScrap either recycles the panel shown two changes ago or returns the detached empty
        // view.
        mVisibleView = mViews.getView(position);
        if (mVisibleView != null) {
            mVisibleView.setVisibility(VISIBLE);

            addView(mVisibleView);

            // Without animation the listener is called synchronously. onFirstPanel fires only when
            // no panel was shown before.
            if (Animate.NONE == animate) {
                if (first) {
                    notifyFirstPanel();
                }

                notifyChangeDone();
            } else {
                mInAnimation.setAnimationListener(mAnimListener);

                mVisibleView.startAnimation(mInAnimation);
            }
        }
    }

    /**
     * Notify outside listener that panel change is done.
     */
    void notifyChangeDone() {
        if (null != mListener) {
            mListener.onChanged(this, mVisibleView, mValidSelection ? mSelection
                    : INVALID_SELECTION, mFromUser);
        }
    }

    /**
     * Notify outside listener that panel change is about to start.
     */
    void notifyChangeStart() {
        if (null != mListener) {
            // Reports INVALID_SELECTION when the outgoing panel is the empty view.
            mListener.onChangeStart(this, mGoneView, mVisibleView,
                    mGoneView == mEmptyView ? INVALID_SELECTION : mSelection,
                    mFromUser);
        }
    }

    /**
     * Notify outside listener that first panel was displayed.
     */
    void notifyFirstPanel() {
        if (null != mListener) {
            mListener.onFirstPanel(this, mVisibleView,
                    mVisibleView == mEmptyView ? INVALID_SELECTION : mSelection,
                    mFromUser);
        }
    }

    /**
     * Get animations based on selection.
     * 
     * @param animate
     *            the animation to use for panel change
     */
    private void bindAnimations(Animate animate) {
        // NONE leaves the previous bindings in place, since an unanimated change does not use
        // them.
        switch (animate) {
        case FORWARD:
            mInAnimation = mInForwardAnimation;
            mOutAnimation = mOutForwardAnimation;
            mNoFurtherAnimation = mNoFurtherForwardAnimation;
            break;
        case BACKWARD:
            mInAnimation = mInBackwardAnimation;
            mOutAnimation = mOutBackwardAnimation;
            mNoFurtherAnimation = mNoFurtherBackwardAnimation;
            break;
        case UPDATE:
            mInAnimation = mInUpdateAnimation;
            mOutAnimation = mOutUpdateAnimation;
            mNoFurtherAnimation = null;
            break;
        default:
            // nothing to do
            break;
        }
    }

    /**
     * Check if an animation is currently playing.
     * 
     * @return {@code true} if at least one animation is running or
     *         {@code false} otherwise
     */
    boolean anyRunningAnimations() {
        // NOTE when this function returns true flings get ignored
        return ((null != mInAnimation) && mInAnimation.hasStarted() && !mInAnimation
                .hasEnded())
                || ((null != mOutAnimation) && mOutAnimation.hasStarted() && !mOutAnimation
                        .hasEnded());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // touch events are ignored while an animation was running when the
        // gesture was intercepted
        if (!mBlockTouch) {
            mFlingDetector.onTouchEvent(ev);
        }

        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a change animates, the gesture is taken from the children, and onTouchEvent
        // ignores it because mBlockTouch stays set. No fling can start a second change
        // mid-animation.
        if (anyRunningAnimations()) {
            // events will directly be consumed by this view
            mBlockTouch = true;
        } else {
            // events will be dispatched to children
            mBlockTouch = false;
        }

        return mBlockTouch;
    }

    /**
     * Provide, empty view, detached from its father to avoid conflicts.
     * 
     * @return empty view detached from its father
     */
    View getEmptyView() {
        // Detach first so the addView in setCurrentView does not fail on a view that is still a
        // child here. removeView does nothing when the view is not attached.
        removeView(mEmptyView);

        return mEmptyView;
    }

    /**
     * Provide information related to the current {@link FlingPanel} context
     * menu.
     * 
     * @return {@link AdapterView.AdapterContextMenuInfo} related to currently
     *         opened {@link FlingPanel}
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // One instance is reused, and each call retargets it to the visible panel, the current
        // selection and the row id of that panel.
        if (null == mContextMenuInfo) {
            mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(mVisibleView,
                    mSelection, mViews.getCurrentId());
        } else {
            mContextMenuInfo.targetView = mVisibleView;
            mContextMenuInfo.position = mSelection;
            mContextMenuInfo.id = mViews.getCurrentId();
        }

        return mContextMenuInfo;
    }

    /**
     * This inner class is used to recycle views.
     */
    private class ViewScrap {
        /**
         * getCurrentId returns this until the first adapter-backed panel has been shown.
         */
        public static final long INVALID_ROW_ID = Long.MIN_VALUE;

        /** view currently used to display some panel to user. */
        private View mUsedView = null;

        /** view which waits to be used. */
        private View mCachedView = null;

        /** identifier of the currently used view item. */
        private long mCurrentRowId = INVALID_ROW_ID;

        /**
         * Initialize scrap system.
         */
        public ViewScrap() {
        }

        /**
         * Retrieve view, using the {@link #mAdapter} for panel identified by
         * <i>index</i>.
         * <p>
         * If no item is available, return the empty view.
         * </p>
         * 
         * @param index
         *            identifier of the panel for which a view is requested
         * 
         * @return the created or recycled or empty view, for current panel
         */
        public View getView(int index) {
            if (mPanelCount > 0) {
                // Two views alternate. After the swap, the convertView handed to the adapter is
                // the one shown two changes ago, already detached by cleanupViews. The view just
                // shown stays untouched for its out animation.
                final View tempView = mUsedView;
                mUsedView = mCachedView;
                mCachedView = tempView;

                // The result is kept in mCachedView, which updateCurrent later rebinds in place.
                mCachedView = mAdapter.getView(index, mCachedView,
                        FlingPanel.this);
                mCurrentRowId = mAdapter.getItemId(index);

                return mCachedView;
            } else {
                return getEmptyView();
            }
        }

        /**
         * Update the parent view, using last parameters provided through the
         * adapter.
         */
        public void updateCurrent() {
            // The returned view is ignored, so this refreshes the screen only if the adapter fills
            // the given convertView in place.
            mAdapter.getView(mSelection, mCachedView, FlingPanel.this);
        }

        /**
         * Return the row identifier which was used to retrieve last view.
         * 
         * @return row identifier which was used to retrieve last view;
         *         {@link #INVALID_ROW_ID} if row identifier not set.
         */
        public long getCurrentId() {
            return mCurrentRowId;
        }
    }

    /**
     * This inner class will allow {@link FlingPanel} to restore current
     * position on new data set.
     */
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            updateFromAdapter();
        }

        @Override
        public void onInvalidated() {
            // Only the cached count is cleared. The shown panel stays until the next onChanged.
            setInvalid();
        }
    }

    /**
     * This interface will manage {@link FlingPanel} notifications to its
     * listeners.
     */
    public interface OnPanelChangeListener {
        /**
         * Panel is about to start changing, {@code newPanel} is set and
         * displayed, while {@code oldPanel} is gone and going to be detached.
         * <p>
         * <i>position</i> and <i>fromUser</i> values describe the event context
         * (may be a custom change or user controlled change).
         * </p>
         * 
         * @param fp
         *            the source view
         * @param oldPanel
         *            already detached item
         * @param newPanel
         *            currently displayed item
         * @param position
         *            new selected item position, may be used to identify
         *            <i>oldPanel</i>
         * @param fromUser
         *            indicate if this state change is directly based on user
         *            control
         */
        void onChangeStart(FlingPanel fp, View oldPanel, View newPanel,
                int position, boolean fromUser);

        /**
         * Panel changed, {@code newPanel} is set and displayed, while
         * {@code oldPanel} has be detached and discarded.
         * <p>
         * <i>position</i> and <i>fromUser</i> values describe the event context
         * (may be a custom change or user controlled change).
         * </p>
         * 
         * @param fp
         *            the source view
         * @param newPanel
         *            newly set and displayed item
         * @param position
         *            new selected item position
         * @param fromUser
         *            indicate if this state change is directly based on user
         *            control
         */
        void onChanged(FlingPanel fp, View newPanel, int position,
                boolean fromUser);

        /**
         * Panel has been displayed first time.
         * <p>
         * <i>position</i> and <i>fromUser</i> values describe the event context
         * (may be a custom change or user controlled change).
         * </p>
         * 
         * @param fp
         *            the source view
         * @param newPanel
         *            newly set and displayed item
         * @param position
         *            new selected item position
         * @param fromUser
         *            indicate if this state change is directly based on user
         *            control
         */
        void onFirstPanel(FlingPanel fp, View newPanel, int position,
                boolean fromUser);
    }
}
