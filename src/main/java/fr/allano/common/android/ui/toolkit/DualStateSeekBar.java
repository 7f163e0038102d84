/*
 * A SeekBar with a record mode: while in record mode it is disabled and adds the record state to
 * its drawable state, so state-based drawables can show it differently. While the superclass
 * updates drawables, isEnabled reports true, which keeps the disabled appearance from applying.
 */
package fr.allano.common.android.ui.toolkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import fr.allano.vvmandroid.R;

/**
 * Record mode: seekbar disabled, drawn with the record state
 * Play mode: seekbar enabled
 *
 */
public class DualStateSeekBar extends SeekBar
{
    private static final int[] RECORD_STATE = { R.attr.state_record };

    /**
     * Starts true, and every constructor sets record mode again through setup.
     */
    private boolean mRecordMode = true;
    private boolean mForceEnabledStateToDiscardDisabledAlpha = false;

    public DualStateSeekBar(Context context)
    {
        super(context);
        setup();
    }
    
    public DualStateSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public DualStateSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup()
    {
        // Initialize record mode
        setRecordMode(true);
    }

    /**
     * Record mode and the enabled flag are always opposite. refreshDrawableState reruns
     * onCreateDrawableState, which adds or drops the record state.
     */
    public void setRecordMode(boolean enabled)
    {
        mRecordMode = enabled;
        setEnabled(!enabled);

        refreshDrawableState();
    }

    public boolean isInRecordMode()
    {
        return mRecordMode;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        final int[] drawableStates;

        if(isInRecordMode())
        {
            // Asks the superclass for one extra slot so mergeDrawableStates has room for the
            // single RECORD_STATE entry.
            drawableStates = mergeDrawableStates( super.onCreateDrawableState(extraSpace + 1), RECORD_STATE);
        }
        else
        {
            drawableStates = super.onCreateDrawableState(extraSpace);
        }

        return drawableStates;
    }

    // Workaround need to make SeekBar disabled state color discarded
    @Override
    protected void drawableStateChanged()
    {
        // The flag is set only around the superclass call, so isEnabled returns true just during
        // that update.
        mForceEnabledStateToDiscardDisabledAlpha = true;
        super.drawableStateChanged();
        mForceEnabledStateToDiscardDisabledAlpha = false;
    }

    @Override
    public boolean isEnabled()
    {
        if (mForceEnabledStateToDiscardDisabledAlpha)
        {
            return true;
        }
        else
        {
            return super.isEnabled();
        }
    }
}
