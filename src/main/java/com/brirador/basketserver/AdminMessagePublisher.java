/*
 * Passes FIX connection status changes on to the server-side protocol driver, which is fetched
 * once when the publisher is built. If the driver throws anything, the error is logged under
 * notifyStatus and is not passed back to whoever reported the change.
 */
package com.brirador.basketserver;

import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.utils.Log;

public class AdminMessagePublisher implements IFixConnectionStatusListener
{
	private IServerSideProtocolDriver serverDriver;

	
	public AdminMessagePublisher()
	{
		serverDriver = ServerSideConnection.getProtocolDriver();
	}	
	

	public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
		try {
			serverDriver.statusChanged(fixConnectionStatus);
		} catch (Throwable t) {
			Log.error("AdminMessagePublisher","notifyStatus", t);
		}
	}

}
