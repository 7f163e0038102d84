/*
 * Parses a STATUS server SMS into provisioning data. The third ':'-separated field holds
 * ';'-separated key=value pairs, and the constructor applies them in order to fields that are read
 * back through getters. A static table maps each accepted key to an enum constant that drives a
 * switch. Numeric values go through parseIntValue, which keeps the field's current value when the
 * text is not a number. Fields whose key is absent keep Java defaults: strings stay null and
 * numbers stay 0.
 */
package fr.allano.vvmandroid.service.sms.server;

import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatusServerSms extends ServerSms{
    
    private static final long serialVersionUID = 6560093162411974887L;
    
    private static final String TAG = VVMApplication.getApplicationTag() + "-StatusServerSmsHandling";

    /**
     * Filled once in the static block below and wrapped as unmodifiable; each key is spelled
     * exactly like its enum constant.
     */
    private static Map<String, StatusParameter> sStatusParameters;
    
    /**
     * Null unless an st pair carries one of the five recognised letters.
     */
    private SubscribingStatus.ProvisioningStatus status;
    
    private int return_code;
    private String imap_username;
    private String imap_pw;
    private String imap_server;
    private int imap_port;
    private String destination_number;
    
    private int max_greeting_length;
    private int max_vs_length;
    private int min_tui_pw_length;
    private int max_tui_pw_length;

    

    /**
     * tui, spt, lang, smtp_u and smtp_pw are accepted as keys but reach the default branch of the
     * switch, so their values are dropped.
     */
    private enum StatusParameter {
        st,
        rc,
        srv,
        tui,
        dn,
        ipt,
        spt,
        u,
        pw,
        lang,
        g_len,
        vs_len,
        pw_len,
        smtp_u,
        smtp_pw
    }
    
    
    
    static{
        Map<String, StatusParameter> mStatusParameters = new HashMap<String, StatusParameter>();
        
        mStatusParameters.put("st", StatusParameter.st);       
        mStatusParameters.put("rc", StatusParameter.rc);  
        mStatusParameters.put("srv", StatusParameter.srv);  
        mStatusParameters.put("tui", StatusParameter.tui);  
        mStatusParameters.put("dn", StatusParameter.dn);  
        mStatusParameters.put("ipt", StatusParameter.ipt);  
        mStatusParameters.put("spt", StatusParameter.spt);  
        mStatusParameters.put("u", StatusParameter.u);  
        mStatusParameters.put("pw", StatusParameter.pw);  
        mStatusParameters.put("lang", StatusParameter.lang);   
        mStatusParameters.put("g_len", StatusParameter.g_len); 
        mStatusParameters.put("vs_len", StatusParameter.vs_len);
        mStatusParameters.put("pw_len", StatusParameter.pw_len);
        
        mStatusParameters.put("smtp_u", StatusParameter.smtp_u);
        mStatusParameters.put("smtp_pw", StatusParameter.smtp_pw);
        
        sStatusParameters = Collections.unmodifiableMap(mStatusParameters);
    }

    
    /**
     * Parses the ';'-separated key=value parameters that follow the second ':' of the SMS.
     */
    public StatusServerSms(String incoming_sms) {
        
        super(incoming_sms);
        
        String mElements[] = incoming_sms.split(":", 3);

        // With no third field there is nothing to parse, and every field keeps its default.
        // split(";") drops trailing empty entries, so "st=R;rc=0;" yields two pairs.
        String incoming_params[] = mElements.length > 2 ? mElements[2].split(";") : new String[0];
        
        for (int i = 0; i < incoming_params.length; i++) {
            // A limit of 2 keeps any '=' inside the value, so "pw=a=b" stores "a=b"; a piece with
            // no '=' gives one element and is skipped below.
            String keyvalue[] = incoming_params[i].split("=", 2);

            // Unknown keys are ignored; a repeated key is applied again, so its last valid
            // occurrence wins.
            if (keyvalue.length == 2 && sStatusParameters.containsKey(keyvalue[0])) {
                
                switch (sStatusParameters.get(keyvalue[0])) {

                    case st:
                        if (keyvalue[1].equals("N")){
                            status = SubscribingStatus.ProvisioningStatus.NEW;
                        }
                        else if (keyvalue[1].equals("R")){
                            status = SubscribingStatus.ProvisioningStatus.READY;
                        }
                        else if (keyvalue[1].equals("P")){
                            status = SubscribingStatus.ProvisioningStatus.PROVISIONED;
                        }
                        else if (keyvalue[1].equals("U")){
                            status = SubscribingStatus.ProvisioningStatus.UNKNOWN;
                        }
                        else if (keyvalue[1].equals("B")){
                            status = SubscribingStatus.ProvisioningStatus.BLOCKED;
                        }
                        else{
                            if(Application.DEBUG){
                                Log.i(TAG, "Unknown provisioning state: " + keyvalue[1]);
                            }
                        }
                        
                        break;
                        
                    case rc:
                        // A missing or non-numeric rc leaves return_code at 0, which isSuccessful
                        // reports as success.
                        return_code = parseIntValue(keyvalue[1], return_code);
                        break;
                        
                    case srv:
                        imap_server = keyvalue[1];
                        break;
                        
                    case dn:
                        destination_number = keyvalue[1];
                        break;
                        
                    case ipt:
                        imap_port = parseIntValue(keyvalue[1], imap_port);
                        break;
                        
                    case u:
                        imap_username = keyvalue[1];
                        break;
                        
                    case pw:
                        imap_pw = keyvalue[1];
                        break;
                        
                    case g_len:
                        max_greeting_length = parseIntValue(keyvalue[1], max_greeting_length);
                        break;
                        
                    case vs_len:
                        max_vs_length = parseIntValue(keyvalue[1], max_vs_length);
                        break;
                        
                    case pw_len:
                        // format: <min length>-<max length>
                        String lengths[] = keyvalue[1].split("-", 2);
                        // For "pw_len=4-8", min becomes 4 and max becomes 8. A value without '-',
                        // such as "6", leaves both untouched, and each half keeps its old value on
                        // its own if it is not numeric.
                        if(lengths.length == 2){
                            min_tui_pw_length = parseIntValue(lengths[0], min_tui_pw_length);
                            max_tui_pw_length = parseIntValue(lengths[1], max_tui_pw_length);
                        }
                        
                    default:
                        break;
                }
            }
        }
        
        
    }
    
    
    
    /**
     * Returns defaultValue on NumberFormatException. Callers pass the field's current value, so a
     * bad number never overwrites an earlier good one.
     */
    private static int parseIntValue(String value, int defaultValue){
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.i(TAG, "Invalid numeric value: " + value);
            return defaultValue;
        }
    }
    
    public SubscribingStatus.ProvisioningStatus getStatus(){
        return (status);
    }
    
    public int getReturnCode(){
        return (return_code);
    }

    public boolean isSuccessful(){
        return (return_code==0);
    }
    
    
    
    
    public String getImapServer(){
        return (imap_server);
    }
  
    public String getImapUsername(){
        return (imap_username);
    }
    
    public String getImapPW(){
        return (imap_pw);
    }    
    
    public int getImapPort(){
        // 0 when ipt is absent or not a number.
        return (imap_port);
    }
    
    public String getDestinationNumber(){
        return (destination_number);
    }
    
    
    
    public int getMaxGreetingLength(){
        return (max_greeting_length);
    }    
    
    public int getMaxVSLength(){
        return (max_vs_length);
    }
    
    /**
     * Both bounds stay 0 unless a pw_len value of the form <min>-<max> was parsed.
     */
    public int getMinTUIPWLength(){
        return (min_tui_pw_length);
    }
    
    public int getMaxTUIPWLength(){
        return (max_tui_pw_length);
    }   
    
    
}
