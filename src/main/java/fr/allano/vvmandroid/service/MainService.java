/*
 * Runs the visual voicemail background work on one dedicated handler thread: start intents
 * (network, media, screen-on and incoming server SMS) and requests from bound clients both become
 * handler messages that are processed there in arrival order. Pending work is tracked as two
 * boolean flags in the service configuration, raised by content-observer changes, server SMS and
 * explicit requests; the message flag is cleared here only when an IMAP synchronization succeeds.
 * After every handled message the flags are rechecked and a synchronization runs if either is set.
 * Results and events are broadcast to clients registered through the binder, under the service's
 * own lock.
 */
package fr.allano.vvmandroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.config.ServiceConfiguration;
import fr.allano.vvmandroid.service.imap.MessageHandling;
import fr.allano.vvmandroid.service.notification.NewMessageNotification;
import fr.allano.vvmandroid.service.sms.client.ClientSMSManager;
import fr.allano.vvmandroid.service.sms.client.ClientSms;
import fr.allano.vvmandroid.service.sms.server.ServerSms;
import fr.allano.vvmandroid.service.sms.server.StatusServerSms;
import fr.allano.vvmandroid.service.sms.server.SyncServerSms;
import fr.allano.vvmandroid.service.status.NetworkStatusReceiver;
import fr.allano.vvmandroid.service.status.ScreenOnReceiver;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.util.Date;

public class MainService extends Service
{
    /**
     * Configuration keys of the boolean flags that record pending work; appUpdate,
     * messagesModified and greetingsModified set them, and triggerSynchronizationPriv reads them
     * to decide what to synchronize.
     */
    public static final String GREETINGSYNCNEED = "greetings_sync_needed";
    public static final String GREETINGSYNCTRY = "greetings_sync_try";
    public static final String MSGSYNCNEED = "messages_sync_needed";
    
    /**
     * Action names placed in the request Bundle by ServiceBinder.sendMessage and matched by
     * handleInterfaceRequest, so both sides must use the same constants.
     */
    private static final String CNUT = "closeNUT";
    private static final String TRIGGERSYNC = "triggerSynchronization";
    private static final String UPDATEPWD = "updatePassword";
    private static final String CHANGEACTIVE = "changeActivationStatus";
    
    /**
     * Message.what codes: MESSAGE_INTENT carries a start Intent in obj, while MESSAGE_INTERFACE
     * carries a binder request in the message's data Bundle.
     */
    private static final int MESSAGE_INTERFACE = 2;
    private static final int MESSAGE_INTENT = 5;
    
    /**
     * Created by MainHandler's constructor during onCreate, and set to null by onDestroy after its
     * observers are unregistered.
     */
    VVMContentResolver crVVM = null;
    Context mContext;
    NewMessageNotification mMsgNotif;
    
    MainHandler mHandler;
    private Looper mLooper;
    
    /**
     * Clients that asked for results or updates; every broadcast below goes to all of them, not
     * only to the client whose request produced it.
     */
    final RemoteCallbackList<IMainServiceCallback> mCallbacks = new RemoteCallbackList<IMainServiceCallback>();
    
    static final String TAG = Application.getApplicationTag()+ "-MainService";
    
    /**
     * Handler bound to the background looper; its constructor runs on the thread calling onCreate,
     * so the shared context, content observers and notification helper exist before the first
     * message is processed.
     */
    private final class MainHandler extends Handler
    {
        public MainHandler(Looper looper)
        {
            super(looper);
            mContext = MainService.this.getApplicationContext();
            crVVM = new VVMContentResolver(mContext, MainService.this);
            mMsgNotif = new NewMessageNotification();
            if (Application.DEBUG)
                Log.v(TAG,"Service created.");
        }
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MESSAGE_INTENT)
                handleIntent((Intent) msg.obj);
            if (msg.what == MESSAGE_INTERFACE)
                handleInterfaceRequest(msg.getData());
            // Checked after either kind of message, so flags raised while handling it, or earlier
            // by the content observers (which only set flags), are acted on without a separate
            // request. A failed message sync leaves its flag set, so the next handled message
            // retries it.
            if (VVMApplication.getServiceConfiguration().getBoolParameter(MainService.MSGSYNCNEED) || VVMApplication.getServiceConfiguration().getBoolParameter(MainService.GREETINGSYNCNEED))
                triggerSynchronizationPriv();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder is created for each bind; all instances share this service's handler
        // and callback list.
        return new ServiceBinder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // All work runs on this single background thread, so intents and binder requests are
        // handled one at a time in the order they arrive.
        HandlerThread thread = new HandlerThread("MainService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        mLooper = thread.getLooper();
        mHandler = new MainHandler(mLooper);
    }
    
    @Override
    public void onStart(Intent intent, int startid)
    {
        super.onStart(intent, startid);
        if (Application.DEBUG){
            Log.v(TAG,"Service started.");
            VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : Service started <br>");
        }
        
        // Start intents are only queued here; the work happens in MainHandler.handleMessage, off
        // the thread delivering onStart. A null intent is passed through and ignored by
        // handleIntent.
        Message msg = mHandler.obtainMessage();
        msg.what = MESSAGE_INTENT;
        msg.obj = intent;
        mHandler.sendMessage(msg);
    }
    
    @Override
    public void onDestroy()
    {       
        // Observers are removed before the looper quits, so content changes stop calling into this
        // service once it is gone.
        if (crVVM!= null) {
            crVVM.unRegister();
            crVVM = null;
        }
        
        if (Application.DEBUG)
            Log.v(TAG,"Observer unregistered.");
        
        // kill() unregisters all client callbacks; quit() stops the background loop, so messages
        // still queued are not handled.
        mCallbacks.kill();
        mLooper.quit();
        
        if (Application.DEBUG)
            Log.v(TAG,"Service destroyed.");
        
        super.onDestroy();
    }
    
    /**
     * Only raises a flag; the synchronization happens later, when MainHandler finishes its current
     * message or when triggerSynchronizationPriv runs.
     */
    public void messagesModified()
    {
        VVMApplication.getServiceConfiguration().setBoolParameter(MSGSYNCNEED,true);
    }
    
    public void greetingsModified()
    {
        VVMApplication.getServiceConfiguration().setBoolParameter(GREETINGSYNCNEED,true);
    }

    /**
     * Static, so it can be called without a service instance; both kinds of data are
     * resynchronized the next time the service handles a message.
     */
    public static void appUpdate()
    {
        VVMApplication.getServiceConfiguration().setBoolParameter(MSGSYNCNEED,true);
        VVMApplication.getServiceConfiguration().setBoolParameter(GREETINGSYNCNEED,true);
    }
    
    /**
     * Synchronized on the service, like the other broadcasting methods here, because a
     * RemoteCallbackList allows only one beginBroadcast/finishBroadcast pair at a time. The loop
     * walks items from N-1 down to 0; a client whose call throws RemoteException is logged and
     * skipped, and the rest still receive the event.
     */
    public synchronized void onError(String error)
    {
        int N = mCallbacks.beginBroadcast();
        while (N > 0) {
            N--;
            try{
                mCallbacks.getBroadcastItem(N).onError(error);
            }catch(android.os.RemoteException e){
                if (Application.DEBUG)
                    Log.d(TAG,"Broadcast service error failed");
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    public synchronized void onSyncStart()
    {
        int N = mCallbacks.beginBroadcast();
        while (N > 0) {
            N--;
            try{
                mCallbacks.getBroadcastItem(N).onSyncStart();
            }catch(android.os.RemoteException e){
                if (Application.DEBUG)
                    Log.d(TAG,"Broadcast sync start failed");
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    public synchronized void onSyncEnd()
    {
        int N = mCallbacks.beginBroadcast();
        while (N > 0) {
            N--;
            try{
                mCallbacks.getBroadcastItem(N).onSyncEnd();
            }catch(android.os.RemoteException e){
                if (Application.DEBUG)
                    Log.d(TAG,"Broadcast sync end failed");
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    /**
     * Marker extras are tested in a fixed order, so an intent carrying several is treated as the
     * first match, and only the network case passes true to handleStateChange. Intents with none
     * of them are read as a server SMS; subclasses other than status and sync are ignored.
     */
    void handleIntent(Intent intent)
    {
        if (intent != null) {
            if (intent.hasExtra(NetworkStatusReceiver.NETWORK_CONNECTED)) {
                handleStateChange(true);
            } else if (intent.hasExtra(MediaBroadcastReceiver.MEDIA_MOUNTED)) {
                handleStateChange(false);
            } else if (intent.hasExtra(ScreenOnReceiver.SCREEN_ON)){
                handleStateChange(false);
            } else {
            
                // A missing SMSMESSAGE extra yields null and nothing happens; the cast assumes any
                // value stored under that key is a ServerSms.
                ServerSms newSms =  (ServerSms) intent.getSerializableExtra(ServerSms.SMSMESSAGE);
                if (newSms!= null) {
                    if (newSms instanceof StatusServerSms)
                        handleStatus((StatusServerSms) newSms);
                    else if (newSms instanceof SyncServerSms)
                        handleSync((SyncServerSms) newSms);
                }
            }
        }

    }
    
    /**
     * Synchronizes immediately if either flag is set; when restoreNet is true it also calls
     * restoreWifi on the MessageHandling created here.
     */
    private void handleStateChange(boolean restoreNet)
    {
        if (Application.DEBUG)
            Log.d(TAG,"Network connection available, checking synchronization status");
        MessageHandling mh = new MessageHandling(mContext, this);
        if (VVMApplication.getServiceConfiguration().getBoolParameter(MainService.MSGSYNCNEED) || VVMApplication.getServiceConfiguration().getBoolParameter(MainService.GREETINGSYNCNEED))
            triggerSynchronizationPriv();
        if (restoreNet) mh.restoreWifi();
    }
    
    /**
     * Zero and null fields count as absent, so an SMS overwrites only the settings it carries; for
     * example an SMS with port 0 leaves the stored imap_port unchanged.
     */
    private void handleStatus(StatusServerSms sms)
    {
        ServiceConfiguration sc = VVMApplication.getServiceConfiguration();
        if (sms.getImapServer() != null)
            sc.setParameter("imap_server",sms.getImapServer());
        if (sms.getImapPort() != 0)
            sc.setIntParameter("imap_port",sms.getImapPort());
        if (sms.getImapUsername() != null)
            sc.setParameter("imap_user",sms.getImapUsername());
        if (sms.getImapPW() != null)
            sc.setParameter("imap_password",sms.getImapPW());
        if (sms.getDestinationNumber() != null)
        {
            // The destination number is written only when it differs from the stored value.
            if (!sms.getDestinationNumber().equals(sc.getParameter("destination_number")))
                sc.setParameter("destination_number",sms.getDestinationNumber());
        }
        if (sms.getMaxGreetingLength() != 0)
            sc.setIntParameter("greetings_max_length",sms.getMaxGreetingLength());
        if (sms.getMaxVSLength() != 0)
            sc.setIntParameter("vs_max_length",sms.getMaxVSLength());
        if (sms.getMinTUIPWLength() != 0)
            sc.setIntParameter("tui_pwd_min_length",sms.getMinTUIPWLength());
        if (sms.getMaxTUIPWLength() != 0)
            sc.setIntParameter("tui_pwd_max_length",sms.getMaxTUIPWLength());
        
        // Only transitions trigger work: entering READY from another status flags messages and
        // greetings, and entering NEW from another status flags greetings only. For example old
        // NEW and new READY flags both, while old READY and new READY flags nothing here.
        SubscribingStatus.ProvisioningStatus newStatus = sms.getStatus();
        if (newStatus != null)
        {    
            SubscribingStatus statusInfo=SubscribingStatus.get();
            SubscribingStatus.ProvisioningStatus oldstatus = statusInfo.getCurrentLocalStatus();
            statusInfo.setCurrentStatus(newStatus);
            
            boolean triggerSync = false;
            if (SubscribingStatus.ProvisioningStatus.READY != oldstatus &&
               SubscribingStatus.ProvisioningStatus.READY == newStatus)
            {
                messagesModified();
                greetingsModified();
                triggerSync = true;
            } else if (SubscribingStatus.ProvisioningStatus.NEW != oldstatus &&
               SubscribingStatus.ProvisioningStatus.NEW == newStatus)
            {
                greetingsModified();
                triggerSync = true;
            }
            if (triggerSync)
                triggerSynchronizationPriv();
        }
    }
    
    /**
     * Each event only raises flags; the synchronization runs when MainHandler rechecks them after
     * handleIntent returns. A NEWMESSAGE event also inserts a partial entry with sender and
     * length, notifies the user only if that insertion reports success, and restores Wi-Fi
     * afterwards.
     */
    private void handleSync(SyncServerSms sms)
    {
        if (sms.getType() == SyncServerSms.EventType.MAILBOXUPDATE)
        {
            messagesModified();
        }
        else if (sms.getType() == SyncServerSms.EventType.NEWMESSAGE)
        {
            messagesModified();
            MessageHandling mh = new MessageHandling(mContext, this);
            if (mh.addPartialMessage(sms.getMessageSender(), sms.getMessageLength()))
            {
                if (Application.DEBUG)
                    Log.d(TAG,"Adding new message from sync, sender: "+sms.getMessageSender()+", length: "+sms.getMessageLength());
                mMsgNotif.newMessage(sms.getMessageSender());
            }
            mh.restoreWifi();
        }
        else if (sms.getType() == SyncServerSms.EventType.GREETINGSUPDATE)
            greetingsModified();
    }
    
    /**
     * Reads the action and params packed by ServiceBinder.sendMessage; UPDATEPWD expects two
     * params (old password, then new) and CHANGEACTIVE expects one, matching how the binder builds
     * them. TRIGGERSYNC raises both flags first, so a client request resynchronizes messages and
     * greetings even when nothing was marked.
     */
    void handleInterfaceRequest(Bundle bundle) 
    {
    	String action = bundle.getString("action");
    	String[] params = bundle.getStringArray("params");
        
    	if (action.equals(TRIGGERSYNC)) {
            messagesModified();
            greetingsModified();
        	triggerSynchronizationPriv();
        }
        else if (action.equals(CNUT)) closeNUTPriv();
        else if (action.equals(UPDATEPWD)) updatePasswordPriv(params[0],params[1]);
        else if (action.equals(CHANGEACTIVE)) changeActivationStatusPriv(params[0]);
        else { if (Application.DEBUG) Log.w(TAG, "Unknown service interface function: "+action);}	  
    }
    
    /**
     * Greetings are synchronized before messages. synchronize() returns a message count, with a
     * negative value meaning failure: for 3 the flag is cleared and downloadComplete(3) runs, for
     * -1 the flag stays set so a later pass retries. The triggerSynchronizationResult broadcast is
     * sent only when message sync was attempted, so a greetings-only pass sends none.
     */
    synchronized void triggerSynchronizationPriv()
    {
        boolean result = false;
        if (VVMApplication.getServiceConfiguration().getBoolParameter(MainService.MSGSYNCNEED) || VVMApplication.getServiceConfiguration().getBoolParameter(MainService.GREETINGSYNCNEED))
        {
            MessageHandling mh = new MessageHandling(mContext, this);
           
            if (VVMApplication.getServiceConfiguration().getBoolParameter(MainService.GREETINGSYNCNEED))
                mh.synchronizeGreetings();

            if (VVMApplication.getServiceConfiguration().getBoolParameter(MainService.MSGSYNCNEED))
            {
                //imap sync returns number of messages
                int return_msgs = mh.synchronize();
                
                if (return_msgs >= 0){ 
                    result = true;
                    VVMApplication.getServiceConfiguration().setBoolParameter(MSGSYNCNEED,false);
                    mMsgNotif.downloadComplete(return_msgs);
                }
                
                // Runs whatever the outcome of the IMAP sync.
                VVMApplication.setStartSync(false);
                mh.restoreWifi();
                
                int N = mCallbacks.beginBroadcast();
                while (N > 0) {
                    N--;
                    try{
                        mCallbacks.getBroadcastItem(N).triggerSynchronizationResult(result);
                    }catch(android.os.RemoteException e){
                        if (Application.DEBUG)
                            Log.d(TAG,"Broadcast triggerSynchronization result failed");
                    }
                }
                mCallbacks.finishBroadcast();
            }
            
        }
    }
    
    /**
     * The NUT is closed only while the local provisioning status is NEW; in any other status
     * nothing is sent and clients receive false.
     */
    private synchronized void closeNUTPriv()
    {
        boolean result = false;
        
        if (SubscribingStatus.ProvisioningStatus.NEW == SubscribingStatus.get().getCurrentLocalStatus())
        {
            MessageHandling mh = new MessageHandling(mContext, this);
            result = mh.closeNUT();
            mh.restoreWifi();
        }
        
        int N = mCallbacks.beginBroadcast();
        while (N > 0) {
            N--;
            try{
                mCallbacks.getBroadcastItem(N).closeNUTResult(result);
            }catch(android.os.RemoteException e){
                if (Application.DEBUG)
                    Log.d(TAG,"Broadcast closeNUT result failed");
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    /**
     * On success the current time in milliseconds since the epoch is stored under
     * last_password_change; clients get the result either way.
     */
    private synchronized void updatePasswordPriv(String oldpwd, String newpwd)
    {
        MessageHandling mh = new MessageHandling(mContext, this);
        boolean result = mh.changePassword(oldpwd, newpwd);
        mh.restoreWifi();
        if (result)
            VVMApplication.getServiceConfiguration().setLongParameter("last_password_change",new Date().getTime());
        int N = mCallbacks.beginBroadcast();
        while (N > 0) {
            N--;
            try{
                mCallbacks.getBroadcastItem(N).updatePasswordResult(result);
            }catch(android.os.RemoteException e){
                if (Application.DEBUG)
                    Log.d(TAG,"Broadcast updatePassword result failed");
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    private synchronized void changeActivationStatusPriv(String newStatus)
    {
        ClientSMSManager csm = ClientSMSManager.getInstance();
        // Any value other than "activate" sends a DEACTIVATE SMS; the result reports only whether
        // sendSMS returned true.
        boolean result = csm.sendSMS("activate".equals(newStatus) ? ClientSms.SMSType.ACTIVATE : ClientSms.SMSType.DEACTIVATE);
        int N = mCallbacks.beginBroadcast();
        while (N > 0) {
            N--;
            try{
                mCallbacks.getBroadcastItem(N).changeActivationStatusResult(result);
            }catch(android.os.RemoteException e){
                if (Application.DEBUG)
                    Log.d(TAG,"Broadcast changeActivationStatus result failed");
            }
        }
        mCallbacks.finishBroadcast();
    }
    
    /**
     * In-process binder given to bound clients: each request registers the optional callback, then
     * queues a MESSAGE_INTERFACE message so the work runs on the service thread rather than the
     * caller's.
     */
    public class ServiceBinder extends Binder implements IMainService
    {
    	@Override
		public IBinder asBinder() { return this; }
    	
        public MainService getService() { return MainService.this;}
	
        /**
         * The request travels in the message's data Bundle, which is what handleInterfaceRequest
         * reads; obj also holds the action but is not read for this message type.
         */
        private void sendMessage(String action, String[] params)
        {
            Message msg = mHandler.obtainMessage();
            msg.what = MESSAGE_INTERFACE;
            
            Bundle msgParams = new Bundle();
            msgParams.putString("action", action);
            msgParams.putStringArray("params", params);
            msg.obj=action;
            msg.setData(msgParams);
            mHandler.sendMessage(msg);
        }

        public void closeNUT(IMainServiceCallback cb) throws RemoteException
        {
        	// Registration comes before queueing, so the callback is already in the list when the
        	// result is broadcast; it stays registered until it is unregistered.
        	if(cb!=null) mCallbacks.register(cb);
        	sendMessage(CNUT,null);
        }
        
        public void triggerSynchronization(IMainServiceCallback cb) throws RemoteException
        {
        	if(cb!=null) mCallbacks.register(cb);
    	    sendMessage(TRIGGERSYNC,null);
        }
        
        public void updatePassword(IMainServiceCallback cb,String oldpwd,String newpwd) throws RemoteException
        {
        	if(cb!=null) mCallbacks.register(cb);
    	    String[] params=new String[2];
    	    params[0]=oldpwd;
    	    params[1]=newpwd;
    	    sendMessage(UPDATEPWD,params);
        }
        
        /**
         * The flag is sent as the string "activate" or "deactivate", because request params are
         * strings only.
         */
        public void changeActivationStatus(IMainServiceCallback cb,boolean activate) throws RemoteException
        {
        	if(cb!=null) mCallbacks.register(cb);
    	    if(activate){
    	    	String[] params=new String[1];
    	    	params[0]="activate";
    	    	sendMessage(CHANGEACTIVE,params);
    	    }
    	    else{
    	    	String[] params=new String[1];
    	    	params[0]="deactivate";
    	    	sendMessage(CHANGEACTIVE,params);
    	    }
        }
        
        /**
         * Lets a client receive broadcasts (errors, sync start and end, and all request results)
         * without issuing a request.
         */
        public void registerToServiceUpdates(IMainServiceCallback cb) throws RemoteException
        {
    	    if(cb!=null) mCallbacks.register(cb);
        }
       
        public void unregisterFromServiceUpdates(IMainServiceCallback cb) throws RemoteException
        {
    	    if(cb!=null) mCallbacks.unregister(cb);
        }
    }
}
