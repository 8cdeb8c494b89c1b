package com.brirador.server;

import com.brirador.utils.properties.PropertyFile;
import com.aldavio.utils.rmi.RMIUtil;

/**
 * Gives the trade monitor of the basket server: with HA the embedded one, made once in this
 * process; otherwise the trade monitor process, looked up in its RMI registry (TM_HOST, TM_PORT).
 */
public final class TradeMonitorFactory {

	private static ITradeMonitor embeddedTradeMonitor;

	private TradeMonitorFactory() {
	}

	public static synchronized ITradeMonitor getTradeMonitor() throws Exception {
		PropertyFile props = PropertyFile.getInstance();
		if (props.isHA()) {
			if (embeddedTradeMonitor == null) {
				embeddedTradeMonitor = new EmbeddedTradeMonitor();
			}
			return embeddedTradeMonitor;
		}
		return (ITradeMonitor) RMIUtil.getRegistry(props.getTradeMonitorHost(), props.getTradeMonitorPort()).lookup(TradeMonitor.RMI_REMOTE_OBJECT_NAME);
	}
}
