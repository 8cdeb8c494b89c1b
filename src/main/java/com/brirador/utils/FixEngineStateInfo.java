package com.brirador.utils;

import com.brirador.server.FixConnectionStatus;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's last known FIX connection status. Each status reported is taken into the cached
 * one, and the listeners are given a copy of the cache, in the order the changes came. Callers
 * that change the cache themselves hold this object's lock.
 */
public final class FixEngineStateInfo implements IFixConnectionStatusListener {

	private static final FixEngineStateInfo SINGLETON = new FixEngineStateInfo();

	private final FixConnectionStatus cachedFixConnectionStatus = new FixConnectionStatus();
	private final List<IFixConnectionStatusListener> listeners = new ArrayList<IFixConnectionStatusListener>();

	private FixEngineStateInfo() {
	}

	public static FixEngineStateInfo getInstance() {
		return SINGLETON;
	}

	public synchronized void addFixConnectionStatusListener(IFixConnectionStatusListener listener) {
		listeners.add(listener);
	}

	public synchronized IFixConnectionStatus getCachedFixConnectionStatus() {
		return cachedFixConnectionStatus;
	}

	public synchronized void statusChanged(IFixConnectionStatus fixConnectionStatus) {
		cachedFixConnectionStatus.update(fixConnectionStatus);
		FixConnectionStatus copy = new FixConnectionStatus(cachedFixConnectionStatus);
		for (IFixConnectionStatusListener listener : listeners) {
			try {
				listener.statusChanged(copy);
			} catch (Throwable t) {
				Log.error("FixEngineStateInfo", "statusChanged", t);
			}
		}
	}
}
