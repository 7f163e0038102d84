package fr.allano.vvmandroid.service.sms.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * <p>
 * Manages client SMS to a server relying on an SMW (Short Message Window).
 * </p>
 * 
 * <p>
 * When trying to send a {@link ClientSms}, this manager allows such a send
 * action only if the number of already sent SMS {@link #mSMSLimit} within the
 * current window didn't reach the limit. Once an attempt to send a
 * {@link ClientSms} is made, the sent messages counter is incremented
 * according the the current time compared to the window reset time:
 * <ul>
 * <li>In case it has been incremented, the SMS data is sent to
 * <tt>android.telephony.gsm.SmsManager</tt>.</li>
 * <li>In case the limit has been reached, the blocking period will be started,
 * meaning that no more messages will be sent, until the blocking period ends.
 * No reset will happen during this time.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * The window is reset in 2 cases:
 * <ul>
 * <li>when the time specified by {@link #mResetPeriod} is elapsed</li>
 * <li>when the time specified by {@link #mBlockingPeriod} is elapsed</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Uses a <tt>SharedPreferences</tt> instance to keep the SMW status, so that it
 * continues to be preserved across service restarts.
 * </p>
 * 
 */
public final class ClientSMSManager
{
    /** Manager logging tag */
    private static final String TAG           = Application.getApplicationTag() + "-" + ClientSMSManager.class.getSimpleName();

    /** Shared preferences file name */
    private static final String STORAGE       = ClientSMSManager.class.getName() + ".preferences";

    /** {@link #STORAGE} SMS sent key ({@value #SMS_SENT}) */
    private static final String SMS_SENT      = "sms.sent";

    /** {@link #STORAGE} window reset key ({@value #NEXT_RESET}) */
    private static final String NEXT_RESET    = "next.reset";

    /** Unique service instance */
    private static ClientSMSManager mInstance;

    /** Preferences storage */
    private final SharedPreferences mStorage        = Application.getContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);

    /** Number of messages allowed in the window (configured for the operator) */
    private final int               mSMSLimit       = Application.getContext().getResources().getInteger(R.integer.operator_sms_window_message_limit);

    /** Reset period */
    private final long              mResetPeriod    = Application.getContext().getResources().getInteger(R.integer.operator_sms_window_reset_period) * 1000L;

    /** Blocking period (period during which no message can be sent) */
    private final long              mBlockingPeriod = Application.getContext().getResources().getInteger(R.integer.operator_sms_window_block_period) * 1000L;

    /**
     * Gets service instance
     * 
     * @return Service instance
     */
    public static synchronized ClientSMSManager getInstance()
    {
        // Lazy creation, guarded by the synchronized method so that only one instance shares the
        // preference counters.
        if (mInstance == null)
        {
            mInstance = new ClientSMSManager();
        }

        return mInstance;
    }

    /**
     * Default constructor
     */
    private ClientSMSManager()
    {
    }

    /**
     * Sends an SMS {@link ClientSms}. This action is subject to the SMW rules,
     * see {@link #handleSMSCounter()}
     * 
     * @param sms
     *            SMS to be sent when allowed
     * @return Whether the SMS was allowed and handed over for sending
     */
    public synchronized boolean sendSMS(ClientSms sms)
    {
        // The counter is incremented on every attempt, including denied ones and sends that later
        // fail.
        boolean ret = handleSMSCounter();

        // GMT formatting is used for log messages only.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

        // send SMS or display reason of rejection
        if (ret)
        {
            if (Application.DEBUG)
            {
                long nextReset = mStorage.getLong(NEXT_RESET, 0L);
                Log.d(TAG, "Granting SMS emission:" + "\n\t - granted units : " + mStorage.getInt(SMS_SENT, 0) + "\n\t - next reset at : " + nextReset + " [" + sdf.format(new Date(nextReset))
                    + "]");
            }

            // The result only reflects whether the SMS was handed to SmsManager. The window unit
            // is already consumed either way.
            return sms.sendSMS();
        }
        else
        {
            long nextReset = mStorage.getLong(NEXT_RESET, 0L);
            // Denied units are the stored count minus the limit. For example, with a limit of 3
            // and a stored count of 5, this reports 2 denied.
            Log.i(TAG, "Denying SMS emission:" + "\n\t - denied units : " + (mStorage.getInt(SMS_SENT, mSMSLimit) - mSMSLimit) + "\n\t - next reset at: " + nextReset + " ["
                + sdf.format(new Date(nextReset)) + "]");

            return false;
        }
    }

    /**
     * Wrapper for {@link #sendSMS(ClientSms)}
     * 
     * @param smsType
     *            SMS type {@link ClientSms.SMSType}
     * @return Same as <tt>sendSMS(sms)</tt>
     */
    public synchronized boolean sendSMS(ClientSms.SMSType smsType)
    {
        return sendSMS(new ClientSms(smsType));
    }

    /**
     * Resets the SMW
     */
    public synchronized void reset()
    {
        // The counter goes back to 0, and the next reset is set one full reset period from now.
        Editor storage = mStorage.edit();
        resetCounterAndWindow(storage, System.currentTimeMillis());
        storage.commit();
    }

    /**
     * Updates the SMW data:
     * <ol>
     * <li>Determines whether {@link #mResetPeriod} (and then the window related
     * to it) has been elapsed or not. In case it has, then the counter and the
     * window are reset.</li>
     * <li>Increments the counter {@link #SMS_SENT}. If during this action the
     * SMW limit has been reached, then the blocking period
     * {@link #mBlockingPeriod} is started.</li>
     * </ol>
     * 
     * @return whether more SMS can still be sent or not
     */
    private boolean handleSMSCounter()
    {
        // more friendly messages...
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

        // getting next reset
        long now = System.currentTimeMillis();
        // With no stored reset time, now is used as the default, so the very first call opens a
        // new window.
        long resetAt = mStorage.getLong(NEXT_RESET, now);

        // getting the storage editor
        Editor storage = mStorage.edit();

        // getting the number of sms sent
        int sentMsgs = 0;
        // This also ends a blocking period, because NEXT_RESET then holds the blocking end time.
        if (now >= resetAt)
        {
            if (Application.DEBUG)
            {
                Log.d(TAG, "SMS limit window expired");
            }
            // reset the counter
            resetCounterAndWindow(storage, now);
        }
        else
        {
            // The counter persists only while the window is open. An expired window starts from 0.
            sentMsgs = mStorage.getInt(SMS_SENT, sentMsgs);
        }

        // add 1 sms sent
        storage.putInt(SMS_SENT, ++sentMsgs);

        // on reaching limit, start the blocking period
        if (sentMsgs == mSMSLimit)
        {
            // Blocking starts only on exact equality, so it is set once per window. For a limit of
            // 3, the third send is allowed and starts the block, and the fourth returns false
            // because 4 > 3. The blocking end replaces the window reset time.
            long blockingEndAt = now + mBlockingPeriod;

            Log.w(TAG, "Ran out of SMS Units" + "\nTriggering blocking period, end at " + blockingEndAt + " [" + sdf.format(new Date(blockingEndAt)) + "]");

            // blocking period trigger
            storage.putLong(NEXT_RESET, blockingEndAt);
        }

        // Committed before returning, so the count survives service restarts.
        storage.commit();

        // rule to be applied
        return sentMsgs <= mSMSLimit;
    }

    /**
     * Resets the storage counter, computes the window NEXT_RESET property.
     * 
     * @param storage
     *            Preferences storage to be updated
     * @param now
     *            Current system time
     * @return void
     */
    private void resetCounterAndWindow(Editor storage, long now)
    {
        // more friendly messages...
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

        // The periods are in milliseconds, converted from resource seconds. For example, 3600
        // becomes 3600000, so the next reset is one hour after now.
        long nextResetAt = (now + mResetPeriod);

        storage.putInt(SMS_SENT, 0);
        storage.putLong(NEXT_RESET, nextResetAt);

        if (Application.DEBUG)
        {
            Log.d(TAG, "Window reset, next reset at " + nextResetAt + " [" + sdf.format(new Date(nextResetAt)) + "]");
        }
    }
}
