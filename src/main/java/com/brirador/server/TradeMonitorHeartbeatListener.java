package com.brirador.server;

/**
 * Told by TradeMonitorHeartbeatMonitor what it learns of the trade monitor; statusUpdate gets the
 * trade monitor's system health.
 */
public interface TradeMonitorHeartbeatListener extends SystemHealthStatusListener {
	public void connectionToTradeMonitorLost();

	public void connectionToTradeMonitorReestablished();

	/**
	 * The trade monitor's ping status changed (0 ok, 1 error, 2 SQL error), with its message.
	 */
	public void heartbeatStatusChanged(int status, String message);

	/**
	 * The trade monitor's resources differ from this process's.
	 */
	public void resourceConflict(String[] conflicts);
}
