/*
 * Remote RMI interface through which a client's liveness can be checked.
 */
package com.brirador.basketserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteClient extends Remote {
	
	
	public boolean isAlive() throws RemoteException;
	
	
}
