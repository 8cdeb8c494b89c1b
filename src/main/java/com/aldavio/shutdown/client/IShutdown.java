package com.aldavio.shutdown.client;

import java.rmi.Remote;

/**
 * The shutdown service of a process, exported over RMI as AldavioRemoteObject_Shutdown.
 */
public interface IShutdown extends Remote {
	/**
	 * Starts the shutdown and answers null, or answers why it was refused or aborted.
	 */
	public String shutdown() throws Exception;
}
