package com.brirador.server;

import java.io.Serializable;
import java.util.Map;

/**
 * The state of a FIX engine connection and of its sessions, by comp ID pair and by destination
 * name. It is passed to clients, so it travels by value.
 */
public interface IFixConnectionStatus extends Serializable {

	FixConnectionStatusType getFixEngineStatus();

	Map<CompIDPair, FixConnectionStatusType> getFixSessionStatusMap();

	Map<String, FixConnectionStatusType> getFixSessionStatuses();
}
