/*
 * Base class for SMS sent by the voicemail server. It keeps the full raw text, and createSMS picks
 * the subclass from the second ':'-separated field. Each subclass then parses its own parameters
 * from that same raw text.
 */
package fr.allano.vvmandroid.service.sms.server;

import android.util.Log;

import fr.allano.vvmandroid.tools.VVMApplication;

import java.io.Serializable;

public class ServerSms implements Serializable{
    
    private static final long serialVersionUID = 896850713920341218L;
    private static final String TAG = VVMApplication.getApplicationTag() + "-IncomingSms";    
    public static final String SMSMESSAGE = "fr.allano.vvmclient.SmsMessage";    
    private final String mOrigSms;

    
    protected ServerSms(String orig_sms) {
        mOrigSms = orig_sms;
    }
    

    /**
     * Builds the server SMS matching the type found in the second ':'-separated field.
     */
    public static ServerSms createSMS(String incoming_sms) {
        
        ServerSms sms = null;
        // A limit of 3 keeps any later ':' inside the third field; "x:SYNC:ev=NM" gives ["x",
        // "SYNC", "ev=NM"], and the type is then matched case-sensitively.
        String mElements[] = incoming_sms.split(":", 3);
        
        if(mElements.length < 2){
            Log.i(TAG, "Incorrect SMS format, ignoring");
        }
        else if(mElements[1].equals("STATUS")){
            sms = new StatusServerSms(incoming_sms);
        } 
        else if(mElements[1].equals("SYNC")){
            sms = new SyncServerSms(incoming_sms);
        } 
        else{
            Log.i(TAG, "Incorrect SMS type " + mElements[1] + ", ignoring");
        }
        
        // Null is returned for text without ':' or with an unrecognised type, so callers must
        // check for it.
        return sms;
        
    }

    
    public String getOrigSms(){
        return (mOrigSms);
    }
    
}
