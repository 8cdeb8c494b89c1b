/*
 * Trade monitor subclass that logs its own construction and gives cache ID initialisation an empty
 * body.
 */
package com.brirador.server;

import com.brirador.utils.Log;

public class EmbeddedTradeMonitor extends AbstractTradeMonitor {

	public EmbeddedTradeMonitor() {
		Log.notice("EmbeddedTradeMonitor", "EmbeddedTradeMonitor", "HA: Constructing embedded trade monitor.");		
	}
	
	@Override
	protected void initCacheID() throws Exception {
	}
}
