/*
 * Shows the active greeting or voice signature with play, seek and speaker controls, and records a
 * new one after a countdown for the user to preview and then save or cancel. Two Handler-based
 * timers share the seek bar and the time labels. The recording timer measures wall-clock time
 * against the manager's maximum duration, and the playback timer follows the MediaController
 * position. Control runs from the switch button to a type dialog, then to startRecord, the
 * permission check, the countdown and mRecordHandler.start. Stopping a recording re-initialises
 * playback, and isRecordState decides whether playback loads the temporary or type-specific file
 * or the active greeting.
 */
package fr.allano.vvmandroid.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.tools.DateTimeUtils;
import fr.allano.common.android.ui.toolkit.DualStateSeekBar;
import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.AudioMonitor;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.media.MediaFile;
import fr.allano.vvmandroid.storage.Greeting;
import fr.allano.vvmandroid.tools.GreetingManager;
import fr.allano.vvmandroid.tools.PermissionsUtils;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.activity.Navigation;

public class GreetingFragment extends AbstractFragment implements MediaController.OnMediaControllerListener {

    protected Button mSwitchButton = null;
    protected ToggleButton mPlayButton = null;
    protected ToggleButton mSpeakerButton = null;
    protected DualStateSeekBar mSeekBar = null;
    protected TextView mStartText = null;
    protected TextView mEndText = null;
    protected Button mSaveButton = null;
    protected Button mCancelButton = null;
    protected TextView notice = null;
    /**
     * Row holding the save and cancel buttons. It is shown when recording starts and hidden by
     * init, cancel, commit and storage alerts.
     */
    protected LinearLayout greetingButtons= null;

    /**
     * Singleton shared by both timers and the listeners. It owns the temporary recording, the
     * chosen type and the stored greetings.
     */
    final GreetingManager mMgr = GreetingManager.getInstance();

    /**
     * Filled in onActivityCreated from the same array the type dialog lists, so an index here
     * matches a dialog row.
     */
    String[] mGreetingTypes = null;
    /**
     * Static, so it is shared by every instance. It is true while the type dialog is open or while
     * playback holds the wake lock, and is exposed through getTypeDialog.
     */
    private static boolean typeDialog=false;
    /**
     * True from startRecord until save or cancel. While true, playback init loads the temporary
     * file or the chosen type's greeting instead of the active greeting.
     */
    private boolean isRecordState=false;
    private PowerManager mPowerManager;
    /**
     * Created on each playback start and released in playback stop or destroy, but only while it
     * is still held.
     */
    private PowerManager.WakeLock mWakeLock;


     public static boolean getTypeDialog(){

        return typeDialog;
     }

     /**
      * Countdown dialog built in startCountDown and cancelled by the last tick.
      */
     private AlertDialog countdownDialog;
     /**
      * Non-null only while the countdown runs. stopCountDown clears it so repeated stops are
      * harmless.
      */
     private Handler handlerCount;
     private int startRecordCount;

    /**
     * Ticks once a second, decrementing before it updates the message. Starting from 3 the ticks
     * show 2, 1, 0 and then -1, and that -1 tick cancels the dialog and starts recording about
     * four seconds after the dialog appears.
     */
    private Runnable runnableCount = new Runnable(){
        public void run() {
            startRecordCount--;
            countdownDialog.setMessage(getString(R.string.record_greeting_desc, String.valueOf(startRecordCount)));
            if(startRecordCount >= 0) {
                handlerCount.postDelayed(this, 1000);
            } else {
                countdownDialog.cancel();
                stopCountDown();
                mRecordHandler.start();
            }
        }
    };

    /**
     * Base timer that re-posts a step message to refresh the labels and seek bar. Subclasses
     * supply the progress source, the limit and the stop test. It uses the looper of the thread
     * that builds the fragment.
     */
    private abstract class UpdateHandler extends Handler {
        /**
         * Step size in milliseconds. Each update is aligned to the next multiple of this value.
         */
        private static final int PROGRESS_UPDATE_INTERVAL = 20;
        private static final int HANDLER_UPDATE_STEP = 1;

        protected int mProgress = 0;
        protected boolean mRunning = false;

        @Override
        public void handleMessage(Message msg) {
            if (HANDLER_UPDATE_STEP == msg.what) {
                // Drops any duplicate pending step so at most one update is queued.
                removeMessages(HANDLER_UPDATE_STEP);

                // Progress is read before the stop test, so a stop sees the final value. Stop then
                // resets the progress to 0.
                updateProgress();
                if (shouldStop()) {
                    // Calls the subclass stop, so a recording that reaches its limit stops the
                    // recorder and reloads playback.
                    stop();
                } else {
                    queueNextUpdate();
                    showProgress();
                }
            }
        }

        /**
         * Refreshes the labels only and schedules nothing. Subclasses load their source first.
         */
        public void init() {
            showEndTime(getLimit());
            showProgress();
        }

        public void start() {
            mProgress = 0;
            mRunning = true;

            // The seek bar maximum is set before showProgress so the bar scales to the new limit.
            mSeekBar.setMax(getLimit());
            showEndTime(getLimit());
            showProgress();

            queueNextUpdate();
        }

        /**
         * Cancels the pending step and resets the display to 0 with the full duration shown.
         */
        public void stop() {
            removeMessages(HANDLER_UPDATE_STEP);
            mRunning = false;
            mProgress = 0;
            showProgress();
            showEndTime(getLimit());
        }

        public boolean running() {
            return mRunning;
        }

        public void setSpeakerOn(boolean on) {
            VVMApplication.getConfiguration().speakerPhoneOn(on);
            mSpeakerButton.setSelected(on);
        }

        /**
         * Default for handlers without an audio route. Playback overrides it.
         */
        public boolean isSpeakerphoneOn() {
            return false;
        }

        protected abstract void updateProgress();

        public abstract void forceProgress(int progress);

        protected abstract int getLimit();

        protected abstract boolean shouldStop();

        protected void showEndTime(int time) {
            mEndText.setText(" - " + DateTimeUtils.millisToString(time));
        }

        protected void showProgress() {
            String progStr = DateTimeUtils.millisToString(mProgress);
            // The end label shows the remaining time, which differs from the total shown by
            // showEndTime.
            String endStr = DateTimeUtils.remainingMillisToString(mProgress, getLimit());
            mStartText.setText(progStr);
            mEndText.setText(" - " + endStr);
            mSeekBar.setProgress(mProgress);
        }

        private void queueNextUpdate() {
            // Delay to the next multiple of 20 ms. Progress 47 gives 47 % 20 = 7 and a delay of
            // 13, while progress 40 gives a full 20, so the delay is always 1 to 20.
            sendMessageDelayed(obtainMessage(HANDLER_UPDATE_STEP), (PROGRESS_UPDATE_INTERVAL - (mProgress % PROGRESS_UPDATE_INTERVAL)));
        }

        protected void alertStorageIssue() {
            // Hides the save/cancel row before telling the user the storage cannot be used.
            greetingButtons.setVisibility(View.GONE);
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.greeting_alert_storage_title)
                    .setMessage(R.string.greeting_alert_storage_msg)
                    .setNeutralButton(R.string.greeting_alert_storage_btn, null).show();
        }
    }


     /**
      * Recording timer. Its progress is elapsed wall-clock time and its limit is the manager's
      * maximum duration.
      */
     final UpdateHandler mRecordHandler = new UpdateHandler() {
        private long mStartTime;
        private int mLimit;

        @Override
        protected void updateProgress() {
            // Milliseconds since start. The int cast is enough for durations of the size this
            // limit bounds.
            mProgress = (int)(System.currentTimeMillis() - mStartTime);
        }

        @Override
        public void forceProgress(int progress) {
        }

        @Override
        public int getLimit() {
            return mLimit;
        }

        @Override
        public boolean shouldStop() {
            // Reaching the maximum duration ends the recording through handleMessage.
            return mProgress >= getLimit();
        }

        @Override
        public void init() {
            // The limit is read fresh on each init. startRecord calls init before the countdown,
            // so start and getLimit use a current value.
            mLimit = mMgr.getMaxDuration();
            mPlayButton.setSelected(false);
            mSwitchButton.setEnabled(true);
            mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_rec, 0, 0);
            mSwitchButton.setText(R.string.button_new_greeting);
            greetingButtons.setVisibility(View.GONE);
            super.init();
        }

        @Override
        public void start() {
            // On a storage problem checkStorage has already shown a dialog, and nothing is
            // recorded or changed here.
            if (checkStorage()) {

                // A failed recorder start shows the storage alert and leaves the timer idle.
                if (!mMgr.startTempRecord()) {
                    alertStorageIssue();
                } else {
                    mSeekBar.setRecordMode(true);
                    mSwitchButton.setSelected(true);
                    mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_rec_stop, 0, 0);
                    mSwitchButton.setText(R.string.button_new_greeting_rec);
                    greetingButtons.setVisibility(View.VISIBLE);
                    // Play and speaker stay disabled while recording, so the two timers never
                    // drive the seek bar together.
                    mPlayButton.setEnabled(false);
                    mSpeakerButton.setEnabled(false);

                    // Set before super.start, whose first showProgress displays 0.
                    mStartTime = System.currentTimeMillis();
                    super.start();
                }
            }
        }

        // The countdown is cancelled and playback is re-initialised even when no recording is
        // running. This is how a cancel during the countdown restores the playback controls.
        // Playback is re-initialised after the recording is stopped, so it loads the finished file.
        @Override
        public void stop() {
            stopCountDown();
            if (running()) {
                mMgr.stopTempRecord();

                mSwitchButton.setSelected(false);
                mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_rec, 0, 0);
                mSwitchButton.setText(R.string.button_new_greeting);
                // Resets progress and labels. It is reached only when a recording was actually
                // running.
                super.stop();
            }
            mPlaybackHandler.init();
        }
    };

    /**
     * Playback timer. Progress and limit come from the shared MediaController.
     */
    private final UpdateHandler mPlaybackHandler = new UpdateHandler() {
        // Shared controller singleton, reset and given a new source on every load.
        final MediaController mCtl = MediaController.getInstance();

        @Override
        public void init() {
            // A failure while loading the source disables play and speaker as an unusable source
            // does, and the labels are still refreshed by super.init() below.
            try {
                mPlayButton.setSelected(false);
                mSeekBar.setRecordMode(false);
                // Routes controller errors and completion to this fragment's onError and
                // onCompletion.
                mCtl.setOnMediaControllerListener(GreetingFragment.this);
                if(isRecordState){
                    initRecordMessage();
                } else {
                    initMessage();
                }
            } catch (final Exception ok) {
                // TODO be much more selective on the exceptions to catch.
                alertStorageIssue();
                mPlayButton.setEnabled(false);
                mSpeakerButton.setEnabled(false);
            }

            super.init();
        }

        private void initMessage() {
            // Goes through this handler's setSpeakerOn, so the controller, the configuration and
            // the button agree.
            setSpeakerOn(VVMApplication.getConfiguration().speakerPhoneOn());

            Greeting greeting = mMgr.getActiveGreeting();

            // No active greeting means there is nothing to play, so play and speaker are disabled.
            if (greeting == null) {
                mPlayButton.setEnabled(false);
                mSpeakerButton.setEnabled(false);
            } else {

                Uri source = greeting.getFile();
                mCtl.reset();

                // A voice signature is played through the prompt the manager builds from its file,
                // not from the raw file.
                if (Greeting.Type.VOICE_SIGNATURE == greeting.getType()) {
                    source = mMgr.buildPrompt(source);
                }
                boolean ret = mCtl.setSource(new MediaFile(source));

                // Refreshes the labels with the length of the source just set.
                super.init();

                if (!ret) {
                    /* We couldn't set the source ! */
                    alertStorageIssue();
                    mPlayButton.setEnabled(false);
                    mSpeakerButton.setEnabled(false);
                } else {
                    mPlayButton.setEnabled(true);
                    mSpeakerButton.setEnabled(true);
                }
            }
        }

        // Prefers the temporary recording, which is always saveable. Otherwise it falls back to
        // the stored greeting of the chosen type, which is saveable only when that greeting is
        // INACTIVE. If neither exists, play, speaker and save are all disabled and nothing is
        // loaded.
        private void initRecordMessage() {
            mPlayButton.setSelected(false);
            mCtl.reset();

            setSpeakerOn(VVMApplication.getConfiguration().speakerPhoneOn());

            Greeting.Type type = mMgr.getTempGreetingType();

            Uri source = mMgr.getExistingTempFileUri();

            if (source == null) {
                Greeting greeting = mMgr.getGreeting(type);
                if (greeting == null) {
                    mPlayButton.setEnabled(false);
                    mSpeakerButton.setEnabled(false);
                    setSaveable(false);
                    return;
                } else {
                    source = greeting.getFile();
                    setSaveable(Greeting.State.INACTIVE == greeting.getState());
                }
            } else {
                setSaveable(true);
            }
            // Replaces the previous source before the real one, after the reset above.
            mCtl.setSource(new MediaFile(null));
            if (Greeting.Type.VOICE_SIGNATURE == type) {
                source = mMgr.buildPrompt(source);
            }
            boolean ret = mCtl.setSource(new MediaFile(source));

            if (!ret) {
                /* We couldn't set the source ! */
                alertStorageIssue();
                mPlayButton.setEnabled(false);
                mSpeakerButton.setEnabled(false);
            } else {
                mPlayButton.setEnabled(true);
                mSpeakerButton.setEnabled(true);

                mSeekBar.setRecordMode(false);
            }
        }

        @Override
        protected void updateProgress() {
            // Progress follows the controller's playback position in milliseconds.
            mProgress = mCtl.getCurrentPosition();
        }

        @Override
        public void forceProgress(int progress) {
            // The position is stored before the seek so the labels match the next tick.
            mProgress = progress;
            mCtl.seek(progress);
        }

        @Override
        public int getLimit() {
            // The media length becomes the seek bar maximum when playback starts.
            return mCtl.getMediaLength();
        }

        @Override
        public boolean shouldStop() {
            // Any state other than PLAYING, such as completion, pause or error, ends the ticking.
            // stop then pauses and rewinds.
            return MediaController.State.PLAYING != mCtl.getState();
        }

        @Override
        public void start() {
            // Speaker routing is applied from the saved setting before play starts.
            mCtl.useLoudSpeaker(VVMApplication.getConfiguration().speakerPhoneOn());
            mCtl.play();
            mPlayButton.setSelected(true);

            mPowerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // A proximity wake lock turns the screen off while the phone is held to the ear. A new
            // one is created on each start.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
            // Message sync is suspended and typeDialog raised while audio plays. Both are restored
            // when the lock is released.
            VVMApplication.getConfiguration().setDontSynchronizeMessages(true);
            typeDialog = true;
            mWakeLock.acquire();

            super.start();
        }

        @Override
        public void stop() {
            // Does nothing when playback is not running, including releasing the wake lock.
            // destroy releases the lock separately for that case.
            if (running()) {
                mCtl.pause();
                // Rewinds to 0 so the next play starts from the beginning.
                mCtl.seek(0);
                mPlayButton.setChecked(false);
                if (mWakeLock != null) {
                    if (mWakeLock.isHeld()) {
                        VVMApplication.getConfiguration().setDontSynchronizeMessages(false);
                        typeDialog = false;
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                }

                super.stop();
            }
        }

        @Override
        public void setSpeakerOn(boolean on) {
            // The controller route is changed before the saved setting and the button state.
            mCtl.useLoudSpeaker(on);

            super.setSpeakerOn(on);
        }

        @Override
        public boolean isSpeakerphoneOn() {
            return mCtl.isSpeakerphoneOn();
        }
    };

    /**
     * The same button stops a running recording or opens the type dialog. The type of the active
     * greeting is preselected, and -1 means no row is selected.
     */
    private final View.OnClickListener mRecordClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mRecordHandler.running()) {
                mRecordHandler.stop();
            } else {
                TagCo.sendClickEvent("Clic_selection", "Enregistrement", "Greeting_switch_btn");
                Greeting current = mMgr.getActiveGreeting();
                int select = -1;
                if (current != null) {
                    select = getPositionForType(current.getType());
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.greeting_type_prompt)
                        .setSingleChoiceItems(R.array.greeting_type_entries, select, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, mSwitchClickListener)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs however the dialog closes, which lowers the flag raised
                                // after show below.
                                typeDialog = false;
                            }
                        })
                        .show();
                typeDialog = true;
            }
        }
    };

    /**
     * isRecordState is cleared before stopping, because the record stop re-initialises playback,
     * which must then load the active greeting.
     */
    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            greetingButtons.setVisibility(View.GONE);
            isRecordState = false;
            mRecordHandler.stop();
         }
    };

    private final View.OnClickListener mPlayClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles playback from the timer's running flag, not from the button's checked state.
            if (mPlaybackHandler.running()) {
                TagCo.sendClickEvent("Clic_selection", "Lecture", "Greeting_pause_btn");
                mPlaybackHandler.stop();
            } else {
                TagCo.sendClickEvent("Clic_selection", "Lecture", "Greeting_play_btn");
                mPlaybackHandler.start();
            }
        }
    };

    private final View.OnClickListener mSpeakerClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button button = (Button) view;
            // The new state is the inverse of the button's selection, which setSpeakerOn keeps in
            // step with the audio route.
            boolean nextOn = !button.isSelected();
            if (nextOn) {
                TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Greeting_speaker_on_btn");
            } else {
                TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Greeting_speaker_off_btn");
            }
            mPlaybackHandler.setSpeakerOn(nextOn);
        }
    };

    private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            /* Save Greeting */
            commitGreeting();
        }
    };

    final DialogInterface.OnClickListener mSwitchClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // The checked row is mapped to a type by comparing its text with the type strings. No
            // selection (-1), or a row matching neither string, starts nothing.
            int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
            if (-1 != pos) {
                String type = mGreetingTypes[pos];
                if (getString(R.string.greeting_type_greeting).equals(type)) {
                    // The temporary type is set before startRecord, which reads it for the notice
                    // and the playback source.
                    mMgr.setTempGreetingType(Greeting.Type.GREETING);
                    startRecord();
                } else if (getString(R.string.greeting_type_voice_signature).equals(type)) {
                    mMgr.setTempGreetingType(Greeting.Type.VOICE_SIGNATURE);
                    startRecord();
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mControlBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The timer's own setProgress calls arrive with fromUser false,
            // so they do not feed back into the controller.
            if (fromUser && (mPlaybackHandler != null)) {
                mPlaybackHandler.forceProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Registered in onActivityCreated and unregistered in onDestroy. Both callbacks do nothing.
     */
    private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {
        @Override
        public void onInterrupted() {
        }

        @Override
        public void onBackFromInterrupt() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.greeting_fragment, null);

        // Views are cast to the types the greeting_fragment layout is expected to provide.
        mSeekBar        = (DualStateSeekBar)view.findViewById(R.id.greeting_seekbar);
        mPlayButton     = (ToggleButton)view.findViewById(R.id.greeting_play_btn);
        mSpeakerButton  = (ToggleButton)view.findViewById(R.id.greeting_speaker_btn);
        mStartText      = (TextView)view.findViewById(R.id.greeting_start_text);
        mEndText        = (TextView)view.findViewById(R.id.greeting_end_text);
        mSwitchButton   = (Button)view.findViewById(R.id.greeting_switch_btn);
        mSaveButton     = (Button)view.findViewById(R.id.greeting_ok_btn);
        mCancelButton   = (Button)view.findViewById(R.id.greeting_cancel_btn);
        notice          = (TextView)view.findViewById(R.id.greeting_notice_text);
        greetingButtons = (LinearLayout)view.findViewById(R.id.greeting_buttons);

        // Listeners are wired here, but the greeting types are loaded only in onActivityCreated,
        // which must run before the type dialog is used.
        mPlayButton.setOnClickListener(mPlayClickListener);
        mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        mSeekBar.setOnSeekBarChangeListener(mControlBarListener);
        mSaveButton.setOnClickListener(mSaveClickListener);
        mSwitchButton.setOnClickListener(mRecordClickListener);
        mCancelButton.setOnClickListener(mCancelClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MediaController.registerForVolumeControl(getActivity());
        // Must be loaded before getPositionForType or the type dialog listener runs.
        mGreetingTypes = getResources().getStringArray(R.array.greeting_type_entries);
        AudioMonitor.getInstance().registerListener(mMonitor);
        greetingButtons.setVisibility(View.GONE);

        // Display Active Message
        mPlaybackHandler.init();

        // Set the speaker settings
        boolean on = VVMApplication.getConfiguration().speakerPhoneOn();
        // Sets the checked state from the configuration, while playback init has already set the
        // selected state.
        mSpeakerButton.setChecked(on);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host activity is Navigation. Any other host fails this cast.
        Navigation activity = (Navigation) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setTitle(R.string.title_gretting);
            activity.getSupportActionBar().setElevation(5.0F);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onActivityCreated.
        AudioMonitor.getInstance().unregisterListener(mMonitor);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void destroy() {
        // Stopping the recording also re-initialises playback before playback is stopped and the
        // temporary files are deleted.
        mRecordHandler.stop();
        mPlaybackHandler.stop();
        mMgr.deleteAllTempFiles();
        // Releases a wake lock still held after playback stop, for example when the timer was no
        // longer running.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                VVMApplication.getConfiguration().setDontSynchronizeMessages(false);
                typeDialog = false;
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }

    /**
     * Shows the countdown starting at 3 and posts the first tick one second later. Cancel or back
     * only stops the ticks, so recording never starts.
     */
    public void startCountDown(){
        AlertDialog.Builder countdownBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.record_greeting_title)
                .setMessage(getString(R.string.record_greeting_desc, "3"))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopCountDown();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        stopCountDown();
                    }
                });

        countdownDialog = countdownBuilder.create();
        countdownDialog.show();
        // Set after show, but before any tick can run, because the first tick is delayed by one
        // second.
        startRecordCount = 3;
        handlerCount = new Handler();
        handlerCount.postDelayed(runnableCount, 1000);
    }

    /**
     * Safe to call repeatedly, because the handler is cleared after its callbacks are removed.
     */
    public void stopCountDown(){
        if(handlerCount != null){
            handlerCount.removeCallbacks(runnableCount);
            handlerCount = null;
        }
    }

    public void startRecord() {
        /** Requesting permission **/
        if(!PermissionsUtils.hasRecordAudioPermission(getActivity().getApplication())){
            // Without the audio permission it only asks for it and returns, and no recording
            // starts here.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                    Navigation.MY_PERMISSION_REQUEST_RECORD_AUDIO);
        } else {
            // Set before the playback init below, so the preview loads the temporary file or the
            // chosen type's greeting.
            isRecordState=true;
            notice.setText(mMgr.getTempGreetingType().getNotice());
            mSaveButton.setEnabled(false);
            // Any earlier temporary recording is stopped before the sources are reloaded.
            mMgr.stopTempRecord();
            mPlaybackHandler.init();
            // Reads the current maximum duration and resets the switch button before the
            // countdown.
            mRecordHandler.init();
            if(mRecordHandler.running()) {
                mRecordHandler.stop();
            } else {
                // Save stays disabled and playback is stopped so nothing plays while recording.
                setSaveable(false);
                mPlaybackHandler.stop();
                startCountDown();
            }
        }
    }

    /**
     * Stops both timers first, so the recorder and player are idle before the controls lock.
     */
    void disableControls() {
        mPlaybackHandler.stop();
        mRecordHandler.stop();

        mSwitchButton.setEnabled(false);
        mPlayButton.setEnabled(false);
        mSpeakerButton.setEnabled(false);
        mSeekBar.setEnabled(false);
    }

    private boolean checkStorage() {
        // Only STORAGE_OK or an unlisted code allows recording. Each other case shows its dialog
        // and returns false.
        boolean ret = false;
        // 0: ok, 1: almost full, 2: full, 3: absent
        switch (VVMApplication.checkStorage()) {
            case VVMApplication.STORAGE_OK:
                ret = true;
                break;
            case VVMApplication.STORAGE_ERROR_ALMOST_FULL:
                showStorageAlmostFullDialog();
                break;
            case VVMApplication.STORAGE_ERROR_FULL:
                showStorageFullDialog();
                break;
            case VVMApplication.STORAGE_ERROR_ABSENT:
                showStorageAbsentError();
                break;
            default:
                ret = true;
        }
        return ret;
    }

    /**
     * Holds the most recent storage dialog that was shown.
     */
    AlertDialog mErrorDialog;

    /**
     * Both listeners are empty, so the dialog only informs the user and closes.
     */
    private void showStorageAbsentError() {
        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.greeting_error_dialog_title)
                .setMessage(Html.fromHtml(getString(R.string.greeting_error_storage_absent)))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                    }
                })
                .setPositiveButton(R.string.greeting_error_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Same informational pattern as the absent-storage dialog, with the full-storage texts.
     */
    private void showStorageFullDialog() {
        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.greeting_error_dialog_title_SD_pleine)
                .setMessage(Html.fromHtml(getString(R.string.greeting_error_storage_full)))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                    }
                })
                .setPositiveButton(R.string.greeting_error_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Same pattern again. An almost-full result still blocks recording in checkStorage.
     */
    private void showStorageAlmostFullDialog() {
        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.greeting_error_dialog_title_SD_bientot_pleine)
                .setMessage(Html.fromHtml(getString(R.string.greeting_error_storage_almost_full)))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                    }
                })
                .setPositiveButton(R.string.greeting_error_dialog_confirm_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int whichButton) {
                    }
                })
                .show();
    }

    void commitGreeting() {
        greetingButtons.setVisibility(View.GONE);
        // Cleared before the record stop, whose playback re-init then loads the active greeting.
        isRecordState = false;
        mRecordHandler.stop();
        mPlaybackHandler.stop();
        boolean ret;

        // With no temporary file, the previewed stored greeting of the chosen type is made active
        // through switchActiveGreeting. Otherwise the new recording is committed.
        if(mMgr.getExistingTempFileUri() == null) {
            ret = mMgr.switchActiveGreeting();
        } else {
            ret = mMgr.commitTempFile();
        }
        // Shows and plays the greeting just saved
        mPlaybackHandler.init();

        // The toast reports whichever of the two save paths ran.
        ToastManager.getInstance().shortToast(getActivity(),
                ret ? R.string.greeting_recorded_toast : R.string.greeting_save_failure_toast);
    }

    void setSaveable(boolean saveable) {
        // Only the save button is affected. Cancel stays available.
        mSaveButton.setEnabled(saveable);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the play button is reset here. The timer ends by itself once the controller leaves
        // PLAYING.
        mPlayButton.setChecked(false);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion also ends the timer through shouldStop, which then rewinds to 0.
        mPlayButton.setChecked(false);
    }

    int getPositionForType(Greeting.Type type) {
        // Returns the first entry equal to the type's display string. If it matches the second
        // entry the result is 1, and with no match it is -1, which leaves the dialog with no row
        // selected.
        int index = 0;
        for (String choice : mGreetingTypes) {
            if (choice.equals(type.getDisplayString())) {
                return index;
            }
            index += 1;
        }
        return -1;
    }

    void alertRoaming() {
        // Informational dialog whose neutral button only closes it.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.greeting_alert_roaming_title)
                .setMessage(R.string.greeting_alert_roaming_msg)
                .setNeutralButton(R.string.greeting_alert_roaming_btn, null).show();
    }
}
