/*
 * Gives empty bodies for each IMainServiceCallback result and event method, so an instance can be
 * passed to MainService and a subclass can override only the notifications it needs.
 */
package fr.allano.vvmandroid.service;

import android.os.RemoteException;

/**
 * Callback implementation that ignores every notification from MainService.
 */
public class MainServiceCallback extends IMainServiceCallback.Stub
{

	@Override
	public void updatePasswordResult(boolean result) throws RemoteException {
		
	}
	
	@Override
	public void triggerSynchronizationResult(boolean result) throws RemoteException {
		
	}

	@Override
	public void closeNUTResult(boolean result) throws RemoteException {
		
	}

	@Override
	public void changeActivationStatusResult(boolean result)
		throws RemoteException {
		
	}

	@Override
	public void onError(String error) throws RemoteException {
		
	}

	@Override
	public void onSyncEnd() throws RemoteException {
		
	}

	@Override
	public void onSyncStart() throws RemoteException {
		
	}

}
