/*
 * Parses a SYNC server SMS. The ';'-separated key=value pairs after the second ':' set the event
 * kind, message type, sender and length, which are read back through getters. A static table maps
 * accepted keys to enum constants for the switch. Unrecognised keys, pairs without '=' and
 * unrecognised codes are logged or skipped and leave the field unchanged. The sender starts from a
 * string resource, so it has a value even without an s pair; type and message_type stay null when
 * their key is missing.
 */
package fr.allano.vvmandroid.service.sms.server;

import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SyncServerSms extends ServerSms{

    private static final long serialVersionUID = -1100495227355308744L;
    
    private static final String TAG = VVMApplication.getApplicationTag() + "-SyncServerSmsHandling";
    
    /**
     * Filled once in the static block and wrapped as unmodifiable; id, c and dt are accepted but
     * handled by the default branch, so their values are dropped.
     */
    private static Map<String, StatusParameter> sStatusParameters;  
    
    private EventType type;
    private String message_sender;
    /**
     * Stays 0 when l is missing or not a number.
     */
    private int message_length;
    private MessageType message_type;   

    
    
    public static enum EventType {
        NEWMESSAGE,
        MAILBOXUPDATE,
        GREETINGSUPDATE
    }

    
    
    private static enum MessageType {
        VOICE,
        VIDEO,
        FAX,
        INFOTAINMENT,
        ECC
    }   

    
    
    private static enum StatusParameter {
        ev,
        id,
        c,
        t,
        s,
        dt,
        l
    }

    
    
    static{
       
        Map<String, StatusParameter> mStatusParameters = new HashMap<String, StatusParameter>();
        
        mStatusParameters.put("ev", StatusParameter.ev);       
        mStatusParameters.put("id", StatusParameter.id);  
        mStatusParameters.put("c", StatusParameter.c);  
        mStatusParameters.put("t", StatusParameter.t);  
        mStatusParameters.put("s", StatusParameter.s);  
        mStatusParameters.put("dt", StatusParameter.dt);  
        mStatusParameters.put("l", StatusParameter.l);  

        sStatusParameters = Collections.unmodifiableMap(mStatusParameters);        
        
    }
    
    
    /**
     * Parses the ';'-separated key=value parameters that follow the second ':' of the SMS.
     */
    public SyncServerSms(String incoming_sms) {
        
        super(incoming_sms);
        
        // default sender when the SMS carries none
        message_sender = Application.getContext().getString(R.string.operator_anonymous_sender);
        
        String mElements[] = incoming_sms.split(":", 3);

        // For example, "x:SYNC:ev=NM;t=v;l=25" yields three pairs, giving NEWMESSAGE, VOICE and a
        // length of 25; with no third field nothing is parsed.
        String incoming_params[] = mElements.length > 2 ? mElements[2].split(";") : new String[0];
        
        for (int i = 0; i < incoming_params.length; i++) {
            // A limit of 2 keeps any '=' inside the value; a piece lacking '=' is skipped by the
            // check below.
            String keyvalue[] = incoming_params[i].split("=", 2);

            if (keyvalue.length == 2 && sStatusParameters.containsKey(keyvalue[0])) {
                
                switch (sStatusParameters.get(keyvalue[0])) {

                    case ev:
                        // Codes are compared case-sensitively; an unrecognised one is only logged
                        // and leaves type as it was.
                        if(keyvalue[1].equals("NM")){
                            type = EventType.NEWMESSAGE;
                        }
                        else if(keyvalue[1].equals("MBU")){
                            type = EventType.MAILBOXUPDATE;
                        }
                        else if(keyvalue[1].equals("GU")){
                            type = EventType.GREETINGSUPDATE;
                        }
                        else{
                            Log.i(TAG, "Unkown event type: " + keyvalue[1]);
                        }
                        
                        break;
                        
                    case t:
                        // Single lowercase letters select the message type; an uppercase or
                        // unknown letter is logged and ignored.
                        if(keyvalue[1].equals("v")){
                            message_type = MessageType.VOICE;
                        }
                        else if(keyvalue[1].equals("o")){
                            message_type = MessageType.VIDEO;
                        }                        
                        else if(keyvalue[1].equals("f")){
                            message_type = MessageType.FAX;
                        }    
                        else if(keyvalue[1].equals("i")){
                            message_type = MessageType.INFOTAINMENT;
                        }  
                        else if(keyvalue[1].equals("e")){
                            message_type = MessageType.ECC;
                        }                       
                        else{
                            Log.i(TAG, "Unkown message type: " + keyvalue[1]);
                        }
                        
                        break;
                        
                    case s:
                        // An s pair replaces the default sender, even when its value is empty.
                        message_sender = keyvalue[1];
                        break;
                        
                    case l:
                        try {
                            // On a bad number the previous length stays, which is 0 unless an
                            // earlier l pair was valid.
                            message_length = Integer.parseInt(keyvalue[1]);
                        } catch (NumberFormatException e) {
                            Log.i(TAG, "Invalid message length: " + keyvalue[1]);
                        }
                        break;
                        
                    default:
                        break;
                }
            }
        } 
        
    }

    
    public EventType getType(){
        return (type);
    }


    
    public MessageType getMessageType(){
        return (message_type);
    }   

    
    
    public String getMessageSender(){
        return (message_sender);
    }    
    
    
    
    public int getMessageLength(){
        return (message_length);
    }   
    
    
}
