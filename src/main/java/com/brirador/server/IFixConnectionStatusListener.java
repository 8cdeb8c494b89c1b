package com.brirador.server;

/**
 * Told of each change of a FIX connection's status.
 */
public interface IFixConnectionStatusListener {

	void statusChanged(IFixConnectionStatus fixConnectionStatus);
}
