package fr.allano.common.android.ui.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import fr.allano.vvmandroid.R;

/**
 * Overlays a dimmed screen and a centered level-list image that steps down once per mStep ms.
 * Touches are blocked while it runs, then the listener is notified.
 */
public class CountdownRelativeLayout 
extends RelativeLayout {

    OnFinishListener mListener;
    
    /** Count value */
    private int mCount = 0;

    /** Time step */
    private int mStep = 0;
    
    /** Dim color */
    private int mDimColor = 0;
    
    /** Drawable */
    LevelListDrawable mDrawable = null;

    /** The touch intercept flag. */
    private boolean mIntercept = false;
    
    /** The countdown status flag. */
    boolean mRunning = false;

    /** Message value used to step the countdown. */
    private static final int MESSAGE_TICK = 0;


    /**
     * Handle the countdown event.
     */
    private final Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            // retrieve data.
            final int count = msg.arg1;
            final int step = msg.arg2;

            // arg1 holds the remaining count and arg2 the delay in ms. With count 3 and step 1000,
            // levels 2, 1 and 0 show at 0, 1 and 2 s, and onFinish fires at 3 s.
            final int nextCount = count - 1;
            if ( count > 0 ) 
            {
                // mRunning is set here on the first tick rather than in startCountDown, so drawing
                // starts only once that message is handled.
                mRunning = true;
                
                // set next image to display.
                mDrawable.setLevel( nextCount );
                
                invalidate();

                // continue counting
                sendMessageDelayed(obtainMessage(MESSAGE_TICK, nextCount, step), step);
            }
            else
            {
                // The listener runs after stopCountDown, so a countdown restarted from onFinish
                // keeps its ticks.
                stopCountDown();

                if( null != mListener )
                    mListener.onFinish();
            }
        }
    };

    /**
     * This constructor skips setup, so mDrawable stays null and startCountDown does nothing.
     */
    public CountdownRelativeLayout(Context context) {
        super(context);
    }

    public CountdownRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context, attrs);
    }

    public CountdownRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context, attrs);
    }
    
    /**
     * Intercepts touch events while the countdown is active.
     * 
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) 
    {
        // While mIntercept is set, from startCountDown until stopCountDown, children receive no
        // touch events.
        return super.onInterceptTouchEvent(event) || mIntercept;
    }

    /**
     * Set the on finish listener.
     * @param listener the listener notified when the countdown ends
     */
    public void setOnFinishListener( OnFinishListener listener ) 
    {
        mListener = listener;
    }

    /**
     * Install defaults for the component.
     * 
     * @param context
     * @param attrs
     */
    private void setup( Context context, AttributeSet attrs ) 
    {
        // retrieve values from xml
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.CountdownRelativeLayout );
        
        // initialize local members from XML.
        mStep = a.getInt( R.styleable.CountdownRelativeLayout_countStep, 1000 );
        // Step defaults to 1000 ms and count to 0.
        mCount = a.getInt( R.styleable.CountdownRelativeLayout_countValue, 0 );
        mDimColor = a.getColor( R.styleable.CountdownRelativeLayout_dimColor, 0 );

        Drawable d = a.getDrawable( R.styleable.CountdownRelativeLayout_countdownDrawable );
        // Any other drawable type is ignored, leaving the countdown disabled.
        if( d instanceof LevelListDrawable )
        {
            mDrawable = (LevelListDrawable)d;
        }
        a.recycle();
    }

    /**
     * Draws the dimmer and the centered countdown image while running.
     * 
     * @see android.view.View#draw(android.graphics.Canvas)
     */
    @Override
    public void draw( Canvas canvas ) 
    {
        super.draw(canvas);

        if ( mRunning && mDrawable != null ) 
        {
            // draw dimmer
            canvas.drawColor( mDimColor );
            
            
            // get image bounds.
            int width = getWidth();
            int height = getHeight();
            int mW = mDrawable.getMinimumWidth();
            int mH = mDrawable.getMinimumHeight();
            
            // draw image.
            mDrawable.setBounds( new Rect( (width-mW)/2, (height-mH)/2, (width+mW)/2, (height+mH)/2) );
            mDrawable.draw( canvas );
        }
    }

    /**
     * Begin the countdown.
     */
    public void startCountDown() 
    {
        // With no drawable or a count of 0, nothing starts and onFinish is never called.
        if ( mDrawable != null && mCount>0) 
        {
            // The first tick is delivered without delay, so level count-1 appears right away.
            mHandler.obtainMessage( MESSAGE_TICK, mCount, mStep ).sendToTarget();
            mIntercept = true;
        }
    }

    /**
     * Stop the countdown.
     */
    public void stopCountDown() 
    {
        // Safe to call when idle; it drops any pending tick.
        mHandler.removeMessages(MESSAGE_TICK);
        mIntercept = false;
        mRunning = false;

        invalidate();
    }
    
    public interface OnFinishListener
    {
        /**
         * An event is triggered when the countdown has reached zero.
         */
        public void onFinish();
    }

}
