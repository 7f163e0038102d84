package fr.allano.vvmandroid.service.sms.legacy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.gsm.SmsMessage;

/**
 * Creates a Legacy SMS object for each received PDU
 * and removes the message from the stock SMS storage
 * (flagging it read, then deleting it).
 * 
 */
public class LegacySmsService extends Service {

    private Looper mLooper;
    private LegacySmsHandler mHandler;
    private Context mContext;

    
    /**
     * Runs on the handler thread. Each entry of the "pdus" extra must be a byte[]. Every PDU is
     * looked up and deleted on its own, matching one stored message per PDU body. A restart of
     * the service brings no intent, and nothing to filter.
     */
    public void handleSmsFiltering(Intent intent) {
        if (intent == null) return;

        Object messages[] = (Object[]) (intent.getExtras().get("pdus"));        

        for (int n = 0; n < messages.length; n++) {
            
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) messages[n]);
            LegacySms newLegacyMessage = new LegacySms(mContext, smsMessage);

            newLegacyMessage.delete();
        }
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Start up the thread running the service. 
        HandlerThread thread = new HandlerThread("LegacySms", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mContext = this;

        // getLooper waits until the started thread has prepared its looper, which is why start()
        // comes first.
        mLooper = thread.getLooper();
        mHandler = new LegacySmsHandler(mLooper);
    }

    
    /**
     * For each start request, send a message to start a job and deliver the
     * start ID so we know which request we're stopping when we finish the job
     * 
     * @param intent
     * @param startId
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        Message msg = mHandler.obtainMessage();
        // The startId travels with the job so handleMessage can pass it to stopSelfResult.
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);
    }

    
    @Override
    public void onDestroy() {
        // Quitting ends the worker thread, and jobs still queued are dropped.
        mLooper.quit();
        super.onDestroy();
    }
    
    
    private final class LegacySmsHandler extends Handler {
        
        public LegacySmsHandler(Looper looper) {
            super(looper);
        }
        
        
        @Override        
        public void handleMessage(Message msg) {
            handleSmsFiltering((Intent) msg.obj);
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelfResult(msg.arg1);
        }
        
    }
}
