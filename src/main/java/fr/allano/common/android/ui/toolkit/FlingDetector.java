package fr.allano.common.android.ui.toolkit;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * An abstract and simple Fling detector
 * Extend this class an implement the {@link FlingDetector#onFling(Direction)} method
 */
public abstract class FlingDetector
{
    /**
     * The used {@link GestureDetector}
     */
    private final GestureDetector mGestureDetector;

    /**
     * The fling directions
     */
    public enum Direction
    {
        FORWARD, BACKWARD;
    }

    /**
     * The overriden {@link GestureDetector.SimpleOnGestureListener}
     */
    private class FlingListener
        extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * No absolute length is defined,
         * we only check the fling drift threshold multiplier to the touch distance since the touch
         */
        private static final int FLING_DRIFT_THRESHOLD = 2;

        /**
         * Touch slop
         */
        private final int mTouchSlop;

        /**
         * Constructor
         * @param context application's context
         */
        public FlingListener(Context context)
        {
            ViewConfiguration vConf = ViewConfiguration.get(context);
            // Scaled touch slop is the minimum horizontal travel in pixels before a fling is
            // accepted.
            this.mTouchSlop = vConf.getScaledTouchSlop();
        }

        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent touchEvent,
                               float velX, float velY)
        {
            boolean eventHandled = false;

            // can only deal if we have both events
            if (startEvent != null && touchEvent != null)
            {
                // check event properties
                final float startX = startEvent.getX();
                final float touchX = touchEvent.getX();

                // compute drift absolute length
                final float xDrift = Math.abs(touchX - startX);
                // The x speed must be more than half the y speed. With velX -600 and velY 1000,
                // 1200 > 1000 is accepted; with velY 1300 it is rejected.
                final float xVel = Math.abs(velX);
                final float yVel = Math.abs(velY);

                // check that drift has been big enough and that we have
                // a velocity on x > half the velocity on y
                if (xDrift > this.mTouchSlop &&
                    (FlingListener.FLING_DRIFT_THRESHOLD * xVel) > yVel)
                {
                    // determine the touch direction
                    if (velX > 0)
                    {
                        // Positive x velocity means FORWARD. velX cannot be 0 here, because 0 >
                        // yVel never holds.
                        FlingDetector.this.onFling(Direction.FORWARD);
                    }
                    else
                    {
                        FlingDetector.this.onFling(Direction.BACKWARD);
                    }

                    // flag the event as handled
                    eventHandled = true;
                }
            }

            // Returning false lets the caller pass the event on to other handling.
            return eventHandled;
        }
    }

    /**
     * Constructor.
     * @param context application's context
     */
    public FlingDetector(Context context)
    {
        // create the gesture detector
        this.mGestureDetector = new GestureDetector(context, new FlingListener(context));
    }

    /**
     * Method that should be called when the touch event is handled.
     * @param motionEvent handled motion event
     * @return true if event is supported in fling case, false if not
     */
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // Every event of a gesture, including the initial down, must be fed here, or no fling is
        // detected.
        return this.mGestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Extend this method to receive fling events.
     * @param direction direction of the detected fling
     */
    abstract void onFling(Direction direction);
}
