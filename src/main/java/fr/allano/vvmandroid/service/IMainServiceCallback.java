/*
 * Methods the service calls on a client: four boolean results matching IMainService's operations,
 * an error text, and the start and end of a synchronization.
 */
package fr.allano.vvmandroid.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Notifications sent by MainService to its registered clients.
 */
public interface IMainServiceCallback extends IInterface
{
	void updatePasswordResult(boolean result) throws RemoteException;

	void triggerSynchronizationResult(boolean result) throws RemoteException;

	void closeNUTResult(boolean result) throws RemoteException;

	void changeActivationStatusResult(boolean result) throws RemoteException;

	void onError(String error) throws RemoteException;

	void onSyncEnd() throws RemoteException;

	void onSyncStart() throws RemoteException;

	/**
	 * Local binder base of the callbacks.
	 */
	public static abstract class Stub extends Binder implements IMainServiceCallback
	{
		/**
		 * Stub defines no onTransact, so it is reached only by direct calls in the same process;
		 * asBinder returns the object itself.
		 */
		@Override
		public IBinder asBinder() { return this; }
	}
}
