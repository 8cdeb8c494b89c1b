package com.brirador.basketserver;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

/**
 * Holds the server-side protocol driver of the process: the class BasketServer_PROTOCOL names,
 * by default {@link ServerSideJMSRMIDriver}. Where the setting names a client-side driver (a
 * faceless client running the server in its own process names ClientSideInProcDriver), its
 * server-side partner is used. The driver is made once.
 */
public final class ServerSideConnection {

	private static IServerSideProtocolDriver protocolDriver;

	private ServerSideConnection() {
	}

	public static synchronized void setup() throws Throwable {
		if (protocolDriver != null) {
			return;
		}
		String className = PropertyFile.getInstance().getProperty("BasketServer_PROTOCOL", ServerSideJMSRMIDriver.class.getName());
		Class<?> driverClass = Class.forName(className);
		if (!IServerSideProtocolDriver.class.isAssignableFrom(driverClass)) {
			driverClass = ClientSideInProcDriver.class.equals(driverClass) ? ServerSideInProcDriver.class : ServerSideJMSRMIDriver.class;
		}
		protocolDriver = (IServerSideProtocolDriver) driverClass.getDeclaredConstructor().newInstance();
		Log.notice("ServerSideConnection", "setup", "Server side protocol driver: " + driverClass.getName());
	}

	/** Null before {@link #setup()}. */
	public static synchronized IServerSideProtocolDriver getProtocolDriver() {
		return protocolDriver;
	}
}
