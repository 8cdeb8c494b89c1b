/*
 * A single service instance that also serves as the IStatisticsHandler. The started flag, set by
 * start and cleared by stop, decides whether handleStatistics logs each incoming message or
 * returns without doing anything.
 */
package com.aldavio.utils.statistics;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;
import com.aldavio.utils.statistics.data.IMessage;

/**
 * The basket server's statistics service: while started, it logs the statistics messages the
 * clients send; while not (disabled by DISABLE_STARTUP_SERVICES), it drops them.
 */
public class ServerSideSystemStatisticsManager extends AbstractService implements IStatisticsHandler {
	private static final String CLASSNAME = ServerSideSystemStatisticsManager.class.getName();
	public static final String SERVICE_NAME = "SYSTEMSTATISTICSMANAGERSERVICE";
	private static final ServerSideSystemStatisticsManager INSTANCE = new ServerSideSystemStatisticsManager();

	/**
	 * volatile so that a start or stop on one thread is seen by handleStatistics calls on other
	 * threads.
	 */
	private volatile boolean started;

	private ServerSideSystemStatisticsManager() {
		super(SERVICE_NAME, "System statistics manager", "Automatic");
	}

	public static ServerSideSystemStatisticsManager getInstance() {
		return INSTANCE;
	}

	public void start() throws Exception {
		started = true;
	}

	public void stop() throws Exception {
		started = false;
	}

	public void handleStatistics(IMessage[] messages) {
		// A null array is ignored; String.valueOf logs a null element as "null".
		if (!started || messages == null) {
			return;
		}
		for (IMessage message : messages) {
			Log.notice(CLASSNAME, "handleStatistics", String.valueOf(message));
		}
	}
}
