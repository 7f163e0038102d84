package fr.allano.vvmandroid.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import fr.allano.common.android.ui.toolkit.Application;

import java.io.IOException;

/**
 * The application's single audio player. It plays one {@link MediaSource} at a time through an
 * {@link android.media.MediaPlayer} on the voice call stream, so that the sound comes out of the
 * earpiece, or out of the loud speaker when the speakerphone is on.
 */
public class MediaController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stream the media is played on, and whose volume the hardware keys set.
     */
    private static final int AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;

    /**
     * IDLE: nothing has started yet, or the playback came to its end (or was reset).
     */
    public enum State {
        IDLE, PLAYING, PAUSED
    }

    /**
     * Told when the played media ends or fails.
     */
    public interface OnMediaControllerListener extends MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    }

    private static MediaController sInstance = null;

    private MediaPlayer mPlayer = null;
    private MediaSource mSource = null;
    private State mState = State.IDLE;
    private int mMediaLength = 0;
    private OnMediaControllerListener mListener = null;
    private Context mWakeContext = null;
    private int mWakeMode = 0;
    /**
     * True while the audio mode is the one play() asked for.
     */
    private boolean mModeSet = false;

    private MediaController() {
    }

    public static synchronized MediaController getInstance() {
        if (sInstance == null) {
            sInstance = new MediaController();
        }
        return sInstance;
    }

    /**
     * The volume keys of this activity then set the volume of the played media.
     */
    public static void registerForVolumeControl(Activity activity) {
        activity.setVolumeControlStream(AUDIO_STREAM);
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Drops the current source and prepares the given one.
     *
     * @param src the media to play, or null for none
     * @return true if the source can be played
     */
    public boolean setSource(MediaSource src) {
        reset();

        if (src == null || src.getUri() == null) {
            return false;
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AUDIO_STREAM);
            player.setDataSource(Application.getContext(), src.getUri());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Missing or unreadable file
            player.release();
            return false;
        }
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (mWakeContext != null) {
            player.setWakeMode(mWakeContext, mWakeMode);
        }

        mPlayer = player;
        mSource = src;
        mMediaLength = player.getDuration();
        return true;
    }

    /**
     * @return the current source, or null when there is none
     */
    public MediaSource getSource() {
        return mSource;
    }

    /**
     * Stops the playback, frees the player and forgets the source.
     */
    public void reset() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mSource = null;
        mMediaLength = 0;
        endPlayback();
    }

    /**
     * Starts or resumes the playback of the current source.
     *
     * @return true if the media is playing
     */
    public boolean play() {
        if (mPlayer == null) {
            return false;
        }
        if (State.PLAYING == mState) {
            return true;
        }

        AudioManager am = getAudioManager();
        if (AudioManager.MODE_NORMAL == am.getMode()) {
            // Without it the voice call stream is not routed to the earpiece
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mModeSet = true;
        }
        try {
            mPlayer.start();
        } catch (IllegalStateException e) {
            endPlayback();
            return false;
        }
        mState = State.PLAYING;
        return true;
    }

    public void pause() {
        if (State.PLAYING == mState) {
            mPlayer.pause();
            endPlayback();
            mState = State.PAUSED;
        }
    }

    /**
     * @param msec position to go to, in milliseconds from the start
     */
    public void seek(int msec) {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        }
    }

    /**
     * @return the length of the current source in milliseconds, 0 without source
     */
    public int getMediaLength() {
        return mMediaLength;
    }

    /**
     * @return the playback position in milliseconds
     */
    public int getCurrentPosition() {
        return (mPlayer == null) ? 0 : mPlayer.getCurrentPosition();
    }

    public State getState() {
        return mState;
    }

    /**
     * Routes the sound to the loud speaker (true) or to the earpiece (false).
     */
    public void useLoudSpeaker(boolean on) {
        getAudioManager().setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    /**
     * Keeps the device awake in the given {@link android.os.PowerManager} mode while playing.
     */
    public void setWakeMode(Context context, int mode) {
        mWakeContext = context.getApplicationContext();
        mWakeMode = mode;
        if (mPlayer != null) {
            mPlayer.setWakeMode(mWakeContext, mWakeMode);
        }
    }

    public void setOnMediaControllerListener(OnMediaControllerListener listener) {
        mListener = listener;
    }

    /**
     * Back to IDLE, and gives the audio mode set by play() back.
     */
    private void endPlayback() {
        mState = State.IDLE;
        if (mModeSet) {
            mModeSet = false;
            AudioManager am = getAudioManager();
            if (AudioManager.MODE_IN_COMMUNICATION == am.getMode()) {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mPlayer) {
            // Rewinds, so that the next play starts from the beginning
            mPlayer.seekTo(0);
            endPlayback();
        }
        if (mListener != null) {
            mListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player can't be used any more after an error
        reset();
        return (mListener != null) && mListener.onError(mp, what, extra);
    }
}
