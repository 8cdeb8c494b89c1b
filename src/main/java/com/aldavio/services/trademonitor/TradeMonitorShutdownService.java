/*
 * Publishes a shutdown process over Java RMI. start creates a registry on the configured Trade
 * Monitor host and port, exports a new TradeMonitorShutdownProcess on a second configured port,
 * and binds the resulting stub under a fixed name. stop undoes this by unbinding that name and
 * unexporting the process object. The three fields carry state from start to stop, and stop does
 * nothing while the registry field is still null, for example when start was never called or
 * failed before the registry was created.
 */
package com.aldavio.services.trademonitor;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;
import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.shutdown.service.TradeMonitorShutdownProcess;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Trade Monitor Shutdown Service exports the shutdown process through an RMI registry.
 */
public class TradeMonitorShutdownService extends AbstractService {

	private static final String CLASS_NAME = TradeMonitorShutdownService.class.getName();

	/**
	 * Service name.
	 */
	public static final String SERVICE_NAME = "Shutdown Service";

	/**
	 * Set by start and read by stop; it stays null if registry creation fails.
	 */
	private Registry rmiRegistry;

	private TradeMonitorShutdownProcess tradeMonitorShutdownService;

	/**
	 * The stub returned by the export; stop only unexports the process when this is non-null,
	 * which means the export step completed.
	 */
	private IShutdown tradeMonitorShutdownServiceStub;

	/**
	 * Constructor.
	 */
	public TradeMonitorShutdownService() {
		super(SERVICE_NAME, SERVICE_NAME, "Automatic");
	}

	/**
	 * Starts the service by exporting the shutdown process.
	 */
	public void start() throws Exception {
		exportShutdownProcess();
	}

	/**
	 * Exports Trade Monitor Shutdown Process.
	 * 
	 * @throws Exception
	 *             if the service fails to the start.
	 */
	private void exportShutdownProcess() throws Exception {
		try {
			final String rmiHost = PropertyFile.getInstance().getTradeMonitorHost();
			final int rmiPort = PropertyFile.getInstance().getTradeMonitorPort();
			rmiRegistry = RMIUtil.createRegistry(rmiHost, rmiPort);
			// A null registry is turned into an exception, so nothing is exported without a
			// registry to bind it in.
			if (rmiRegistry == null) {
				throw new RuntimeException("Unable to create RMI registry.");
			}
			tradeMonitorShutdownService = new TradeMonitorShutdownProcess();
			// The object listens on the second configured port, while the registry uses the first.
			tradeMonitorShutdownServiceStub = (IShutdown) RMIUtil.exportObject(tradeMonitorShutdownService,
			        PropertyFile.getInstance().getTradeMonitorPort2());

			// rebind replaces any existing binding under this name instead of failing.
			rmiRegistry.rebind("AldavioRemoteObject_Shutdown", tradeMonitorShutdownServiceStub);

			Log.info(CLASS_NAME, "exportShutdownService",
			        "Trade Monitor Shutdown Process exported on port : " + rmiPort + ", with name : " + "AldavioRemoteObject_Shutdown");
		} catch (final Exception e) {
			Log.error(CLASS_NAME, "exportShutdownService", "Error Starting Trade Monitor Shutdown Service : " + e.getMessage());
			// The error is logged, then rethrown, so the caller still sees the start failure.
			throw e;
		}
	}

	public void stop() throws Exception {
		Log.notice(CLASS_NAME, "stop", "Stopping Trade Monitor Shutdown Service...");
		//unbind the registry
		if (rmiRegistry != null) {
			try {
				rmiRegistry.unbind("AldavioRemoteObject_Shutdown");
			} catch (final NotBoundException e) {
				Log.notice(CLASS_NAME, "stop", "Name was not bound : " + e.getMessage());
			}

			//unexport the object
			if (tradeMonitorShutdownServiceStub != null) {
				// false means the object is not forced out while calls to it are still running.
				UnicastRemoteObject.unexportObject(tradeMonitorShutdownService, false);
			}
		}
	}

}
