/*
 * Watches the client provider's message and greetings URIs and turns changes into MainService's
 * pending-sync flags. MainService builds it during onCreate and calls unRegister on destroy. A
 * message change only raises the message flag, leaving the sync to the service's next handled
 * message. A greetings change, when a local or pending-activation greeting exists, raises the
 * greetings flag and requests a synchronization through the service interface, starting the
 * service first if no interface is available.
 */
package fr.allano.vvmandroid.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.GreetingManager;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Content observer that allows synchronization
 * when messages and greetings are modified in the VVM application
 */
public class VVMContentResolver
{

    private static final String TAG = VVMApplication.getApplicationTag() + "-MainService";
    
    // Triggers a synchronization once the service has been started (message 99)
    private Handler mHandler = new Handler(){ 
        @Override
        public void handleMessage(Message msg)
        {
            // Only the connected status is acted on; the request passes no callback, so no client
            // is registered for its result.
            if (msg.what == VVMApplication.SERVICE_STATUS_CONNECTED)
            {
                IMainService iService = VVMApplication.getIService();
                try
                {
                    iService.triggerSynchronization(null);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
        };

    private final MainService mService;
    
    private final ContentResolver crContent;
    private final VVMContentObserverMessages coMessages;
    private final VVMContentObserverGreetings coGreetings;
    
    public class VVMContentObserverMessages extends ContentObserver
    {
        public final Uri cUri = Uri.parse("content://fr.allano.provider.vvmclient/messages");
        
        public VVMContentObserverMessages(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // Raises only the message flag; no synchronization is requested here, so it waits
            // until MainService next processes a message.
            mService.messagesModified();
        }
    }
    
    public class VVMContentObserverGreetings extends ContentObserver {
        
        public final Uri cUri = Uri.parse("content://fr.allano.provider.vvmclient/greetings");
        public VVMContentObserverGreetings(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) 
        {
            super.onChange(selfChange);
            GreetingManager mgr = GreetingManager.getInstance();
            // Changes that leave neither a local nor a pending-activation greeting raise no flag
            // and request nothing.
            if (mgr.hasLocalGreeting() || mgr.hasPendingActivationGreeting())
            {
                mService.greetingsModified();
                
                try
                {
                    IMainService iService = VVMApplication.getIService();
                    if (iService != null)
                    {
                        // The request reaches MainService as TRIGGERSYNC, which also raises the
                        // message flag, so a greetings change resynchronizes messages too.
                        iService.triggerSynchronization(null);
                    }
                    else
                    {
                        // Without an interface the service is started with mHandler, which reacts
                        // to a SERVICE_STATUS_CONNECTED message by issuing the same request.
                        VVMApplication.startService(mHandler);
                    }
                }
                catch (RemoteException e)
                {
                    if (Application.DEBUG)
                        Log.w(TAG,"Service::triggerSynchronization"+" - remote exception:\n"+e.getLocalizedMessage());
                }
            }
        }
    }
    
    /**
     * Both observer Handlers, and mHandler, are created on the constructing thread and use its
     * looper; MainService constructs this during onCreate, so observer callbacks run on that
     * thread, not on the service's background thread.
     */
    public VVMContentResolver(Context context, MainService service)
    {
        mService = service;
        crContent = context.getContentResolver();
        coMessages = new VVMContentObserverMessages(new Handler());
        coGreetings = new VVMContentObserverGreetings(new Handler());
        
        // notifyForDescendants is true, so a change to any URI below messages or greetings, such
        // as a single row, also fires the observer.
        crContent.registerContentObserver(coMessages.cUri, true, coMessages);
        crContent.registerContentObserver(coGreetings.cUri, true, coGreetings);
        
        if (Application.DEBUG)
            Log.v(TAG,"Observer registered.");
        
    }
    
    /**
     * Must be called before the service is discarded, otherwise both observers stay registered
     * with the ContentResolver and keep calling into the old service.
     */
    public void unRegister()
    {
        crContent.unregisterContentObserver(coMessages);
        crContent.unregisterContentObserver(coGreetings);
    }
}
