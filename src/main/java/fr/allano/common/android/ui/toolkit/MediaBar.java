package fr.allano.common.android.ui.toolkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.allano.common.android.tools.DateTimeUtils;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.media.MediaSource;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * MediaBar is an implementation of an android media player controller
 * <p>
 * To add and use a MediaBar, do the following :
 * <p>
 * in an XML layout file <br>
 * {@code <fr.allano.common.android.ui.toolkit.MediaBar
 *      android:id="@+id/media_bar"  
 *      android:layout_width="fill_parent"
 *      android:layout_height="wrap_content"
 *      android:layout_gravity="center_horizontal|bottom"
 *      android:orientation="horizontal"
 *      android:paddingLeft="2dp"
 *      android:paddingRight="2dp" 
 * />}
 * <p>
 * In an Activity <br>
 * {@code findViewById(R.id.media_bar); 
 * ((MediaBar)findViewById(R.id.media_bar)).setMediaSource(src);}
 * <p>
 * <b>
 * Do not forget to call {@link #reset()} on {@link android.app.Activity#onPause()} event, to free device resources
 * </b>
 * <p>
 */
public class MediaBar extends RelativeLayout
{
    /**
     * 40 ms between progress refreshes. refreshNow() aligns each refresh to a multiple of this,
     * measured in media position.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 40L;
    private static final int HANDLER_MSG_REFRESH = 1;
	private static final int HANDLER_MSG_DELAY = 2;
    private Context mContext;
	TextView mCurrentTimeText;
	private TextView mEndTimeText;
	SeekBar mSeekBar;
    private int mMediaLength = 0;
	MediaController mMediaController = MediaController.getInstance();

    private OnPlayPauseListener listener;
    private SuperOnclickPlayPauseListener mSuperOnclicListener = null;
    private ThresholdReachedListener mThresholdListener = null;
    private float mThreshold = 0.0f;
    private boolean mDisabled = false;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    WindowManager.LayoutParams mLayoutParams;
    Sensor mProximity;
    boolean isActive = false;
	
	/**
	 * True between a delayed play request and its HANDLER_MSG_DELAY message or a stop. While
	 * set, the play button stays checked and the wake lock is kept even though nothing is playing.
	 */
	boolean mOnDelay = false;
	/**
	 * In seconds. It is multiplied by 1000 for the handler and passed as-is to bestDurationToast.
	 */
	int mPlaybackDelay;
	boolean mPlaybackDelayToast;

	public MediaBar(Context context)
    {
        super(context);
        setup(context);
    }

    public MediaBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    /**
     * Applies a source to the MediaBar
     * <p>
     * @param src The mediasource to be played.
     * @return true if source is valid and can be played, false otherwise
     */
    public boolean setMediaSource(MediaSource src)
    {
        boolean ret = mMediaController.setSource(src);
        update();
        return ret;
    }

    /**
     * Set the super onclick play/pause listener.
     * 
     * @param listener
     */
    public void setSuperOnclickPlayPauseListener(SuperOnclickPlayPauseListener listener)
    {
        mSuperOnclicListener = listener;
    }
    
    /**
     * Set the listener for the mediabar, and set the threshold
     */
    public void setThresholdReachedListener(ThresholdReachedListener listener, float threshold) {
		mThreshold = threshold;
		mThresholdListener = listener;
	}

    /**
     * Are we using the speaker?
     * @param use
     */
    public void useLoudSpeaker(boolean use) 
    {
    	mMediaController.useLoudSpeaker(use);
    }

	/**
	 * Acts only when not disabled by pauseAndDisable() and while the controller is IDLE.
	 */
	public void startPlayBack() {
		if (!mDisabled && MediaController.State.IDLE == mMediaController.getState() ) {
			setPlayPause(true);
		}
	}
    private void setup(Context context)
    {
    	mContext = context;
        LayoutInflater.from(context).inflate(R.layout.media_bar, this);
        
        mCurrentTimeText = (TextView) findViewById(R.id.media_bar_current_time);
        
        mEndTimeText = (TextView) findViewById(R.id.media_bar_end_time);
        mSeekBar = (SeekBar) findViewById(R.id.media_bar_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(mUserSeekListener);
        mPlaybackDelay = context.getResources().getInteger(R.integer.operator_playback_delay);
        // The toast setting is read only when a positive delay exists. With no delay there is
        // nothing to announce.
        mPlaybackDelayToast = (0 < mPlaybackDelay)?(context.getResources().getBoolean(R.bool.operator_playback_delay_toast)):false;

        update();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
    	super.onLayout(changed, l, t, r, b);
    	// The delegate is rebuilt only when the bounds change. It forwards touches over the bar's
    	// drawing rect to the seek bar.
    	if(changed){
	    	Rect hitRect = new Rect();
	    	
	    	TouchDelegate touchDelegate = new TouchDelegate( hitRect, mSeekBar );
	    	
	    	getDrawingRect( hitRect );
	    	/**
	    	 * Create touch delegate also to avoid possible 
	    	 * performance issues caused by the parent's 
	    	 * touch dispatcher walking upwards the view hierarchy
	    	 * for each received touch event
	    	 */
	    	setTouchDelegate(touchDelegate);
    	}
    }

    /**
     * Re-reads the length in milliseconds from the controller. It then refreshes at once and
     * schedules further refreshes only if playing.
     */
    private final void update()
    {
    	mMediaLength = mMediaController.getMediaLength();
        mEndTimeText.setText(DateTimeUtils.millisToString(mMediaLength));
        mSeekBar.setMax(mMediaLength);
        
        queueNextRefresh(refreshNow());
    }


	protected SeekBar.OnSeekBarChangeListener mUserSeekListener
	  = new SeekBar.OnSeekBarChangeListener()
	{

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek. The setProgress calls in refreshNow also reach this listener,
			// and must not seek the controller back.
			if (fromUser) {
				mMediaController.seek(progress );
				queueNextRefresh(refreshNow());
			}

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};


    public void setOnPlayPauseListener(OnPlayPauseListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Set the new state.
     * Enable wake lock (for proximity sensor) and start playback,
     * immediately or after the operator playback delay
     * @param checked
     */
    public void setPlayPause(boolean checked)
    {
        // Checked means the user asked to play. Unchecked stops playback and cancels any pending
        // delayed start.
        if(checked)
        {
            isActive = true;
            if(mMediaController!= null){
                mMediaController.setWakeMode(mContext, PowerManager.FULL_WAKE_LOCK);
            }
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A new proximity wake lock is created and acquired on every checked call, once the one
            // still held from an earlier call is released. It is released by reset() or by
            // refreshNow() once nothing is playing or pending.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"tag");

            // Don't forget to lock synchronization during playback.
            VVMApplication.getConfiguration().setDontSynchronizeMessages(true);

            mWakeLock.acquire();

            // Take care of the user button delay asked for proximity sensor use
            if (VVMApplication.getConfiguration().speakerPhoneOn()) {
            	startPlayback(); // Straight immediate start playback
            }
            else {
                Context context = getContext();
                if (mPlaybackDelayToast) {
                	ToastManager.getInstance().bestDurationToast(context, context.getString(R.string.messageconsult_playback_delay_toast, Long.valueOf(mPlaybackDelay)), mPlaybackDelay);
                }
                // Delayed asynchronous start playback
                mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_MSG_DELAY), mPlaybackDelay * 1000L);
                mOnDelay = true;
            }
        }
        else
        {
            isActive = false;
            stopPlayBack();
            if (mPlaybackDelayToast) {
            	ToastManager.getInstance().clearToast();
            }
        }
    }   

	void startPlayback() {
		// On failure the button is unchecked through toggle(), so it does not show a playback that
		// never started.
		if (mMediaController.play()) {
            queueNextRefresh(refreshNow());
        } else { // Start mediacontroller failed while it should have succeeded !

            if(listener != null && listener.isPlayPauseChecked()) {
                listener.toggle();
            }
        }
	}

    /**
     * This method is intended to be called in the onPause() of the activity holding the mediabar
     */
	public void reset()
	{
        stopPlayBack();
        mSeekBar.setProgress(0);

        // Re-enabling synchronization is tied to releasing the lock. Message sync therefore stays
        // off exactly while this lock is held.
        if(mWakeLock != null && mWakeLock.isHeld()){
            VVMApplication.getConfiguration().setDontSynchronizeMessages(false);
            mWakeLock.release();
            mWakeLock = null;
        }
	}
	
	public void stopPlayBack()
	{
        mMediaController.pause();
		// Removing the delay message keeps a pending delayed start from firing after a stop.
		mHandler.removeMessages(HANDLER_MSG_DELAY);
		mOnDelay = false;
        if(listener != null) {
            listener.setChecked(false);
        }
	}
	
	/**
	 * Schedules the next progress refresh while the media is playing.
     * @param delayMs delay before the next refresh, in milliseconds
	 */
	final void queueNextRefresh(long delayMs) {

        // Any pending refresh is dropped first, so only one refresh chain exists. The chain ends
        // by itself once the state leaves PLAYING.
        mHandler.removeMessages(HANDLER_MSG_REFRESH);
        
        if (MediaController.State.PLAYING == mMediaController.getState()) {
        	Message msg = mHandler.obtainMessage(HANDLER_MSG_REFRESH);
        	mHandler.sendMessageDelayed(msg, delayMs);
        }
    }
    
    final long refreshNow() {
    	long refreshDelay = PROGRESS_UPDATE_INTERVAL;
    	// Without a controller, views are left untouched and the plain interval is returned.
    	if( mMediaController == null ){
			return refreshDelay;
		}

		boolean playing = (MediaController.State.PLAYING == mMediaController.getState());
		int position = mMediaController.getCurrentPosition();
		float ratio = 1;
		
		// The ratio is position over length, e.g. 15000 / 60000 = 0.25. It is computed only while
		// playing; otherwise it stays 1, and the check below also requires playing.
		if ( playing )
			ratio = (float) position / mMediaLength; 
		
    	// Tell the listener that enough of the media has been heard
		if ( mThresholdListener != null && playing && ratio >=  mThreshold) {
			// Returning true unregisters the listener, so it fires once. Returning false asks
			// again on every refresh past the threshold.
			if ( mThresholdListener.onThresholdReached() ) {
				setThresholdReachedListener(null, mThreshold);
			}
		}
		
		 mCurrentTimeText.setText(DateTimeUtils.millisToString(position));
        mSeekBar.setProgress(position);

	    //Set the button checked if playing or on delay
		if (listener != null) {
			listener.setChecked(playing?true:mOnDelay);
		}
		
		// stop the proximity sensor detection event after playback
		if ( !playing && !mOnDelay ) {
			isActive = false;
			if (mWakeLock != null && mWakeLock.isHeld()) {
				VVMApplication.getConfiguration().setDontSynchronizeMessages(false);
				mWakeLock.release();
				mWakeLock = null;
			}
		}
    	
        // Time left to the next multiple of the interval. For position 1234 ms, 1234 % 40 = 34, so
        // the next refresh comes in 6 ms, at 1240.
        refreshDelay = PROGRESS_UPDATE_INTERVAL - (position % PROGRESS_UPDATE_INTERVAL);

        return refreshDelay;
    }

	public void pauseAndDisable() {
		mMediaController.pause();
		if ( listener != null )
			listener.setEnabled(false);
		mDisabled = true;
	}

	public void enableBack() {
		if ( listener != null )
			listener.setEnabled(true);
		mDisabled = false;
	}

	public interface OnPlayPauseListener {
        void toggle();

        void setEnabled(boolean enabled);
        void setChecked(boolean checked);
        boolean isPlayPauseChecked();

    }
    
    public interface SuperOnclickPlayPauseListener {
        void onSuperOnclickPlayPauseListener();
    }

	/**
	 * Created without a Looper, so it runs on the thread that built the view. It carries periodic
	 * refreshes and the delayed start.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (HANDLER_MSG_REFRESH == msg.what) {
				queueNextRefresh(refreshNow());
			} else if (HANDLER_MSG_DELAY == msg.what) {
				
				// Stop the period
				removeMessages(HANDLER_MSG_DELAY);
				
                // The flag is checked so that a start happens only while the delayed request is
                // still pending.
                if (mOnDelay)
                {
                    mOnDelay = false;
	                // Start playback!
	                startPlayback();
                }
			}
		}
	};
	
	public interface ThresholdReachedListener {
		boolean onThresholdReached();
	}

    public void setMediaLength(int length)
    {
        mMediaLength = length;
        mEndTimeText.setText(DateTimeUtils.millisToString(length));
        mSeekBar.setMax(length);

        queueNextRefresh(refreshNow());
    }
}
