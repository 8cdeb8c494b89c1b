/*
 * Serializable holder of a liveness flag reported through IRemoteClient. It is volatile, so a
 * value written by one thread is seen by isAlive on another.
 */
package com.brirador.basketserver;

import java.io.Serializable;
import java.rmi.RemoteException;

public class RemoteClientImpl implements IRemoteClient,Serializable
{
    private static final long serialVersionUID=0L;

	private volatile boolean alive=false;

	public boolean isAlive() throws RemoteException
	{
		return alive;
	}

	public void setAlive( boolean alive )
	{
		this.alive = alive;
	}
}
