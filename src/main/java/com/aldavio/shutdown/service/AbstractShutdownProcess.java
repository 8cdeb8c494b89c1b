package com.aldavio.shutdown.service;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.shutdown.util.ShutDownConstants.ShutDownConstant;

import java.net.InetAddress;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;

/**
 * A process's RMI shutdown service. Subclasses stop their process in shutdown(), once
 * isClientAllowed() accepts the caller.
 */
public abstract class AbstractShutdownProcess implements IShutdown {

	public abstract String shutdown() throws Exception;

	/**
	 * True when SHUTDOWN_ALLOWED_CLIENTS is unset or blank, when the call does not come over RMI,
	 * or when the calling host's IP or name is in that list.
	 */
	protected boolean isClientAllowed() {
		String allowed = PropertyFile.getInstance().getProperty(ShutDownConstant.SHUTDOWN_ALLOWED_CLIENTS.toString());
		if (allowed == null || allowed.trim().length() == 0) {
			return true;
		}
		String clientHost;
		try {
			clientHost = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			return true;
		}
		String clientName = clientHost;
		try {
			clientName = InetAddress.getByName(clientHost).getHostName();
		} catch (Exception e) {
			Log.warning(getClass().getName(), "isClientAllowed", "Unable to resolve " + clientHost + ": " + e);
		}
		for (String entry : allowed.split(",")) {
			entry = entry.trim();
			if (entry.equalsIgnoreCase(clientHost) || entry.equalsIgnoreCase(clientName)) {
				return true;
			}
		}
		Log.notice(getClass().getName(), "isClientAllowed", "Shutdown requested by " + clientHost + ", which is not an allowed client.");
		return false;
	}
}
