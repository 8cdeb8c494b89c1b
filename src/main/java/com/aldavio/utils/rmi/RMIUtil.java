package com.aldavio.utils.rmi;

import com.brirador.utils.Log;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Creates RMI registries and exports remote objects, over SSL once enabled.
 */
public class RMIUtil {
	private static final String CLASSNAME = "RMIUtil";

	private static boolean rmiSslEnabled;
	private static final Map<Integer, Registry> registries = new HashMap<Integer, Registry>();

	public static synchronized void setRmiSslEnabled(boolean enabled) {
		rmiSslEnabled = enabled;
	}

	/**
	 * The key store that holds this process's SSL key; it also serves as the trust store of its
	 * RMI clients.
	 */
	public static synchronized void setSslKeystore(String keyStoreFile, String keyStorePassword) {
		System.setProperty("javax.net.ssl.keyStore", keyStoreFile);
		System.setProperty("javax.net.ssl.trustStore", keyStoreFile);
		if (keyStorePassword != null) {
			System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
			System.setProperty("javax.net.ssl.trustStorePassword", keyStorePassword);
		}
	}

	/**
	 * The registry of this process on the port, created on the first call for that port and
	 * handed back on later ones. Stubs exported from here name the host (java.rmi.server.hostname)
	 * unless that is already set. Answers null when the registry cannot be created.
	 */
	public static synchronized Registry createRegistry(String host, int port) {
		Registry registry = registries.get(port);
		if (registry != null) {
			return registry;
		}
		try {
			if (host != null && System.getProperty("java.rmi.server.hostname") == null) {
				System.setProperty("java.rmi.server.hostname", host);
			}
			if (rmiSslEnabled) {
				registry = LocateRegistry.createRegistry(port, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
			} else {
				registry = LocateRegistry.createRegistry(port);
			}
			registries.put(port, registry);
			Log.notice(CLASSNAME, "createRegistry", "RMI registry created on port " + port + ".");
			return registry;
		} catch (Exception e) {
			Log.error(CLASSNAME, "createRegistry", "Unable to create RMI registry on port " + port + ".", e);
			return null;
		}
	}

	/**
	 * The registry at host:port, as a client reaches it.
	 */
	public static synchronized Registry getRegistry(String host, int port) throws RemoteException {
		if (rmiSslEnabled) {
			return LocateRegistry.getRegistry(host, port, new SslRMIClientSocketFactory());
		}
		return LocateRegistry.getRegistry(host, port);
	}

	/**
	 * Exports the object on the port and answers its stub.
	 */
	public static synchronized Remote exportObject(Remote object, int port) throws RemoteException {
		if (rmiSslEnabled) {
			return UnicastRemoteObject.exportObject(object, port, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
		}
		return UnicastRemoteObject.exportObject(object, port);
	}
}
