package fr.allano.common.android.ui.toolkit;

import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fr.allano.vvmandroid.R;

import java.util.Stack;
import java.util.UUID;

/**
 * This class is used to host a set of embedded activities that may navigate
 * each others and react to finish-during-start.<br>
 * <ul>
 * <li>The history system is used by embedded activities to create a
 * backward navigation (history).</li>
 * <li>Some methods allow displaying the activities of the group individually,
 * either by {@link Intent}s or by their <b>identifiers</b>.</li>
 * <li>The history may be cleared to get rid of unwanted old activities.</li>
 * </ul>
 * 
 */
public class HistoryGroupActivity extends ActivityGroup {
    /** This constant is used to display log. */
    private static final String TAG = Application.getApplicationTag() + "-"
            + HistoryGroupActivity.class.getSimpleName();

    /** Default <e>LayoutParams</e> for activity zone embedding. */
    private static final LinearLayout.LayoutParams LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);

    /** This stack contains the enabled activity IDs. */
    private final Stack<String> mHistory = new Stack<String>();

    /** Lazy loading of <e>R.id.activities_zone</e>. */
    private FrameLayout mActivitiesZone = null;

    /** Activities manager to use with an activity group. */
    private final LocalActivityManager mManager = getLocalActivityManager();
    
    /** Indicate if currently starting an activity. */
    private volatile boolean mStartingActivity;

    /** Indicate whether currently opened option menu or not. */
    private boolean mOptionMenuOpened;
    
    /** used to identify application state change based on home button event */
    private boolean mUserLeaving;

    /** indicate if user started an external activity through click */
    private boolean mUserExternal;

    /**
     * Retrieve the zone hosting embedded activities.
     * 
     * @return a {@link FrameLayout} matching {@code R.id.activities_zone}
     */
    private FrameLayout getActivitiesZone() {
        if (mActivitiesZone == null) {
            mActivitiesZone = (FrameLayout) findViewById(R.id.activities_zone);
        }
        return mActivitiesZone;
    }

    @Override
    public void startActivity(Intent intent) {
        // Any activity launched through the group counts as external, so the following onStop is
        // not taken for a home press.
        mUserExternal = true;
        super.startActivity(intent);
    }

    /**
     * Start a new Activity and associate it to the provided <b>ID</b>.<br>
     * The new Activity MUST be embedded into this group otherwise
     * <b>{@link android.app.Activity#startActivity(Intent)} shall be used </b>.
     * 
     * @param id
     *            id Activity ID given to the new {@link android.app.Activity}.
     * @param intent
     *            you can provide an {@link Intent} with the extra parameters
     *            when starting at the first time an Activity. If you add
     *            <b>null</b>, the {@link Intent} provided with <b>id</b>
     *            parameter <code>(manager.getActivity(id))</code>is set by
     *            default.
     * @return true if the Activity started successfully.
     */
    protected synchronized boolean startEmbeddedActivity(String id,
            Intent intent) {
        if (mOptionMenuOpened) {
            // do not change embedded activity while option menu is opened
            return false;
        }
        
        Intent startIntent = intent;
        android.app.Activity aActivity = mManager.getActivity(id);
        // A null intent reuses the intent the existing activity with this id was started with. An
        // unknown id with a null intent starts nothing and returns false.
        if (aActivity != null && startIntent == null) {
            startIntent = aActivity.getIntent();
        }

        if (startIntent != null) {
            try {    
                // mark that we are starting a new activity
                // to properly handle the case where the activity
                // to be started exits during startup
                mStartingActivity = true;
                // Read before starting, since a successful start changes the current id.
                String previousId = mManager.getCurrentId();
                try {
                    Window aWindow = mManager.startActivity(id, startIntent);
    
                    if (aWindow != null) {
                        View aView = aWindow.getDecorView();
                        // Only one embedded window is attached to the zone at a time.
                        getActivitiesZone().removeAllViews();
                        getActivitiesZone().addView(aView, LAYOUT_PARAMS);
                        aView.setFocusableInTouchMode(true);
                        aView.requestFocus();
                        if (aActivity != null) {
                            setTitle(aActivity.getTitle());       
                        }
                        return true;
                    }
                } catch (RuntimeException re) {
                    if (re.getCause() instanceof OnCreateActivityFinishException) {
                        // the started activity finished during its creation:
                        // drop it and go back to the previous one
                        Log.v(TAG, re.getCause().getMessage() + " [id:" + id + "]");
                        mManager.destroyActivity(id, true);
                        if (previousId != null) {
                            // The previous activity restarts from its stored intent. The nested
                            // call sets mStartingActivity again and clears it in its own finally.
                            startEmbeddedActivity(previousId, null); 
                        }
                        return false;                    
                    }
                    throw re;
                }
            } finally {
                // finished activity start
                mStartingActivity = false;
            }
        }
        return false;
    }
    
    /**
     * Call when the stack is about to be trashed and the user about to leave this activity group.
     */
    protected synchronized void clearHistory() {
        // Each pop shows the previous entry and destroys the current one, so the loop ends on the
        // bottom-most activity, or where a switch is refused.
        while (!mHistory.empty()) {
            if (popHistory() == null) {
                break;
            }
        }
    }

    /**
     * Check if embedded activity is an external one (different package) or internal (same package).
     * 
     * @param intent
     *        Intent to use to start the embedded activity
     *        
     * @return {@code true} if activity is internal scoped activity
     */
    private boolean checkNonExternalActivity(Intent intent) {
        // resolve embedded activity intent
        ComponentName activity = intent.resolveActivity(getPackageManager());
        // An intent that resolves to nothing counts as external and is handed to the platform.
        return activity != null && getPackageName().equals(activity.getPackageName());
    }
    
    @Override
    public synchronized void startActivityFromChild(android.app.Activity child, Intent intent,
            int requestCode) {
        if (!checkNonExternalActivity(intent)) {
            // external activity but let it manage the rest
            mUserExternal = true;
            super.startActivityFromChild(child, intent, requestCode);
        } else {
            // Store current ID in the history before displaying new Activity
            pushHistory(intent);
        }
    }
    
    @Override
    public synchronized void finishFromChild(final android.app.Activity child) {
        if (mStartingActivity) {
            // Thrown while startEmbeddedActivity is running, so the start aborts and its catch can
            // destroy this child and fall back to the previous id.
            throw new OnCreateActivityFinishException(child);
        }
        // With an empty history, only the current embedded activity may finish the whole group.
        // Finish requests from other children are ignored.
        if (mHistory.empty()) {
            // Normally, a call is due to a unique ID
            // But we can't force this therefore, I check also that the call
            // comes from the current Activity
            if (mManager.getCurrentActivity() == child) {
                super.finishFromChild(child);
            }
        } else {
            // Go back to the previous enabled Activity by the last ID of the
            // history
            popHistory();
        }
    }
    
    /**
     * Start new embedded activity and push matching current one identifier on history if started successfully.
     * 
     * @param intent
     *        {@link Intent} used to start new activity
     */
    private void pushHistory(Intent intent) {
        // Read before the start replaces the current id, and pushed only if the start succeeds, so
        // a failed or self-finishing start leaves history unchanged. Each call uses a new random
        // id, so every forward navigation creates a new embedded instance, even for an identical
        // intent.
        String currentId = mManager.getCurrentId();
        // Create ID of the new Activity
        String id = UUID.randomUUID().toString();
        // Set and start the new Activity
        if (startEmbeddedActivity(id, intent)) {
            // Store current ID in the history
            mHistory.push(currentId);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        mUserLeaving = true;
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags cover one visit and are reset each time the group comes back to the
        // foreground.
        mUserLeaving = false;
        // user logically consider that coming back to this activity means he has managed external activity
        mUserExternal = false;
    }

    @Override
    protected void onStop() {
        // A home press is inferred from a leave hint with no external launch since the last
        // onResume.
        if (mUserLeaving && !mUserExternal) {
            onHomePressed();
        }
        super.onStop();
    }

    /**
     * Call when home key is pressed (or is considered to be pressed).
     */
    protected void onHomePressed() {
        finish();
    }

    /**
     * Callers check the stack first, because Stack.peek throws EmptyStackException when empty. The
     * current id is read before switching, and the old activity is destroyed and the entry popped
     * only once the previous one is shown. A refused switch keeps both and returns null.
     */
    private String popHistory() {
        // Retrieve id of the new Activity into the stack
        String id = mHistory.peek();
        // Retrieve the current Activity ID to destroy it
        String currentId = mManager.getCurrentId();
        // Display new Activity = previous Activity of the stack
        if (!startEmbeddedActivity(id, null)) {
            return null;
        }
        mHistory.pop();
        // Destroy current Activity: cancels the actions performed when the user
        // pressed back button
        mManager.destroyActivity(currentId, true);
        
        return id;
    }
    
    @Override
    protected synchronized void onChildTitleChanged(android.app.Activity childActivity, CharSequence title) {
        // Update the Activity group title when the inner Activity title change (
        // depending on the contents )
        setTitle(title);
    }
    
    @Override
    public synchronized boolean onPrepareOptionsMenu(Menu menu) {
        // Set only when the menu will open, as only then onOptionsMenuClosed clears it. While set,
        // startEmbeddedActivity refuses to switch activities.
        final boolean show = super.onPrepareOptionsMenu(menu);
        mOptionMenuOpened = show && menu.hasVisibleItems();
        return show;
    }

    @Override
    public synchronized void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        
        mOptionMenuOpened = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean longClick = event.getRepeatCount() > 0;
        final int keyCode = event.getKeyCode();
        // A repeat count above 0 marks a held key, so held Menu presses are swallowed here.
        if (longClick && keyCode == KeyEvent.KEYCODE_MENU) {
            // consume repeated menu key events (long press)
            return true;
        }
        // we call super for everything else
        return super.dispatchKeyEvent(event);
    }
}
