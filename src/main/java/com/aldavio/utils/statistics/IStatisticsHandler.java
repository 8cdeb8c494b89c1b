package com.aldavio.utils.statistics;

import com.aldavio.utils.statistics.data.IMessage;

/**
 * Takes the statistics messages the clients send to the basket server.
 */
public interface IStatisticsHandler {
	public void handleStatistics(IMessage[] messages);

	public static class IStatisticsHandlerFactory {
		public static IStatisticsHandler getStatisticsHandler() {
			return ServerSideSystemStatisticsManager.getInstance();
		}
	}
}
