/*
 * A single eagerly created service instance for faceless clients and strategy servers, whose start
 * and stop only write a notice to the log.
 */
package com.aldavio.utils.statistics;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;

/**
 * The statistics service of a faceless client or strategy server.
 */
public class ClientSideSystemStatisticsManager extends AbstractService {
	private static final String CLASSNAME = ClientSideSystemStatisticsManager.class.getName();
	/**
	 * ServerSideSystemStatisticsManager registers under this same service name.
	 */
	public static final String SERVICE_NAME = "SYSTEMSTATISTICSMANAGERSERVICE";
	private static final ClientSideSystemStatisticsManager INSTANCE = new ClientSideSystemStatisticsManager();

	private ClientSideSystemStatisticsManager() {
		super(SERVICE_NAME, "System statistics manager", "Automatic");
	}

	public static ClientSideSystemStatisticsManager getInstance() {
		return INSTANCE;
	}

	public void start() throws Exception {
		Log.notice(CLASSNAME, "start", "System statistics manager started.");
	}

	public void stop() throws Exception {
		Log.notice(CLASSNAME, "stop", "System statistics manager stopped.");
	}
}
