package fr.allano.vvmandroid.media;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fr.allano.common.android.ui.toolkit.Application;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the phone calls. A call that rings or is taken interrupts the audio: the playback is
 * paused and the listeners are told, then told again when the call is over.
 */
public class AudioMonitor {

    /**
     * Told when a call interrupts the audio and when the call is over.
     */
    public interface AudioStateListener {
        void onInterrupted();

        void onBackFromInterrupt();
    }

    private static AudioMonitor sInstance = null;

    private final CopyOnWriteArrayList<AudioStateListener> mListeners = new CopyOnWriteArrayList<AudioStateListener>();
    private boolean mInInterrupt = false;

    private final PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_IDLE == state) {
                if (mInInterrupt) {
                    mInInterrupt = false;
                    for (AudioStateListener l : mListeners) {
                        l.onBackFromInterrupt();
                    }
                }
            } else if (!mInInterrupt) {
                // Ringing or off hook
                mInInterrupt = true;
                MediaController.getInstance().pause();
                for (AudioStateListener l : mListeners) {
                    l.onInterrupted();
                }
            }
        }
    };

    /**
     * The call state is reported at once when listening starts, so a call already going on is
     * seen.
     */
    private AudioMonitor() {
        TelephonyManager tm = (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static synchronized AudioMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new AudioMonitor();
        }
        return sInstance;
    }

    public void registerListener(AudioStateListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterListener(AudioStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return true while a call is ringing or going on
     */
    public boolean isInInterrupt() {
        return mInInterrupt;
    }
}
