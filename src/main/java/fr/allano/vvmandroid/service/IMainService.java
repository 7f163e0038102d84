/*
 * Requests a client makes of the main service; every method returns nothing and takes the client's
 * IMainServiceCallback, whose boolean ...Result methods pair by name with the first four
 * operations.
 */
package fr.allano.vvmandroid.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the bound MainService (implemented by MainService.ServiceBinder, used in process).
 */
public interface IMainService extends IInterface
{
	void closeNUT(IMainServiceCallback cb) throws RemoteException;

	void triggerSynchronization(IMainServiceCallback cb) throws RemoteException;

	void updatePassword(IMainServiceCallback cb, String oldpwd, String newpwd) throws RemoteException;

	void changeActivationStatus(IMainServiceCallback cb, boolean activate) throws RemoteException;

	void registerToServiceUpdates(IMainServiceCallback cb) throws RemoteException;

	void unregisterFromServiceUpdates(IMainServiceCallback cb) throws RemoteException;
}
