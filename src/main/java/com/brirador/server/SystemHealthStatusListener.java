package com.brirador.server;

import java.util.Map;

/**
 * Told the system health of a source: its messages (SystemHealthStatusMessage) by what was
 * checked.
 */
public interface SystemHealthStatusListener {
	public void statusUpdate(int source, Map messages);
}
