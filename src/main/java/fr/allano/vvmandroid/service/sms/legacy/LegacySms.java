/*
 * Finds the stored copy of an incoming SMS in the platform SMS content provider and acts on it
 * there. The constructor first resolves the conversation thread from the sender address. It then
 * finds the message row by matching the exact body inside that thread. Both ids stay 0 when no row
 * matches, and markasRead and delete then leave the store untouched. delete flags the row read,
 * removes it and finally sends an explicit broadcast to the stock messaging receiver.
 */
package fr.allano.vvmandroid.service.sms.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;

/**
 * Looks up an incoming SMS in the stock SMS storage so that it can be marked as read and deleted there.
 */
public class LegacySms {

    private static final String TAG = Application.getApplicationTag() + "-LegacySmsHandling";

    private static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms/");
    private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    /**
     * Both lookups go through the combined mms-sms provider: threadID maps a recipient address to
     * a thread row, and conversations/<id> lists the messages of one thread.
     */
    private static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "threadID");
    private static final Uri CONVERSATION_CONTENT_URI = Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "conversations");
     
    private final Context mContext;
    private final String mBody;
    private final String mOriginatingAddress;
    /**
     * Zero means not found; each later step acts only when its id is above 0.
     */
    private long mThreadId;
    private long mMessageId;
    
    public LegacySms(final Context context, final SmsMessage msg) {
        mContext = context;
        mBody = msg.getMessageBody();
        mOriginatingAddress = msg.getDisplayOriginatingAddress();
        
        // Order matters: getMessageId reads mThreadId and skips its query unless the thread lookup
        // has already set it above 0.
        mThreadId = getThreadId();
        mMessageId = getMessageId();
    }

    /**
     * retrieve the thread id of the VVM message in stock SMS
     * 
     */   
    private long getThreadId() {

        //the thread id can only be looked up when the originating address is set
    
        mThreadId = 0;
        
        if (mOriginatingAddress != null) {
            Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
            // The sender address is passed as the recipient query parameter, and only the _id
            // column is requested.
            uriBuilder.appendQueryParameter("recipient", mOriginatingAddress);
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(uriBuilder.build(), new String[] {
                    "_id"
                }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only the first row is used; an empty cursor leaves the id at 0.
                        mThreadId = cursor.getLong(0);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mThreadId;

    }
    
    
    /**
     * retrieve the message id of the VVM message in stock SMS
     * 
     */   
    private long getMessageId() {
        
        mMessageId = 0;
        if (mThreadId > 0) {
            // sqlEscapeString quotes the body, so quotes inside it stay part of the value; the
            // comparison is exact, so a stored body differing in any character finds no row.
            String selection = "body = "+ DatabaseUtils.sqlEscapeString(mBody);
            Cursor cursor = null; 

            try {
                // Rows come back sorted by date DESC, so when several messages in the thread share
                // this body, moveToFirst takes the newest one.
                cursor = mContext.getContentResolver().query(ContentUris.withAppendedId(CONVERSATION_CONTENT_URI, mThreadId), 
                                                             new String[] {"_id", "date", "thread_id", "body"}, 
                                                             selection, null, "date DESC");
             
                if (cursor != null) {
                    
                    if (cursor.moveToFirst()) {
                        mMessageId = cursor.getLong(0);
                    }                
                }
            } 
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        return mMessageId;
    }    
    

    /**
     * mark the SMS in the SMS database as a read message
     * 
     */   
    public void markasRead() {
        
        if (mMessageId > 0) {
                    
            ContentValues values = new ContentValues(1);
            values.put("read", Integer.valueOf(1));
            ContentResolver cr = mContext.getContentResolver();
            try {
                // Any exception from the update is swallowed and logged only when debug is on, so
                // delete still goes on to remove the row if flagging it read failed.
                cr.update(Uri.withAppendedPath(SMS_CONTENT_URI, String.valueOf(mMessageId)), values, null, null);
            } catch (Exception e) {
                if(Application.DEBUG){
                    Log.i(TAG, "Legacy SMS update failed for message id " + mMessageId);
                }
            }     
        }
    }
    
    
    /**
     * deletes the SMS from the stock SMS database
     * 
     */     
    public void delete() {
               
        if (mMessageId > 0) {
            
            //mark as read
            this.markasRead();
            
            //then delete
            Uri deleteUri = Uri.withAppendedPath(SMS_CONTENT_URI, String.valueOf(mMessageId));   
            // Unlike the update, this delete has no catch, so a provider exception reaches the
            // caller and the broadcast below is not sent.
            mContext.getContentResolver().delete(deleteUri, null, null);
                    
            //finally notify the stock messaging app so that it refreshes its state
            Intent intent = new Intent();
            // The intent names its receiver class explicitly and carries the boot-completed
            // action.
            intent.setAction(Intent.ACTION_BOOT_COMPLETED);
            intent.setClassName("com.android.mms", "com.android.mms.transaction.MmsSystemEventReceiver");
            mContext.sendBroadcast(intent);
        }
        else{
            if(Application.DEBUG){
                Log.d(TAG, "Can not delete legacy SMS, message ID not found, for message: " + mBody);
            }
        }
    }
}
