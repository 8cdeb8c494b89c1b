/*
 * Status listener that logs each connection status change at notice level, using its toString().
 */
package com.brirador.sahara.server.cameron;

import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.utils.Log;

public class LogFixEngineStatusListener implements IFixConnectionStatusListener {
	
	@Override
	public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
		Log.notice("LogFixEngineStatusListener", "notifyStatus", fixConnectionStatus.toString());
	}
}
