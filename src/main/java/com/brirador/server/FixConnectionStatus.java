package com.brirador.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status of the FIX engine connection and of its sessions, kept both by comp ID pair and by
 * destination name. A set that changes a value marks the status changed until resetChanged().
 * The maps handed out are copies, so callers may change the status while going through them.
 */
public class FixConnectionStatus implements IFixConnectionStatus {

	private static final long serialVersionUID = 1L;

	private FixConnectionStatusType fixEngineStatus = FixConnectionStatusType.UNKNOWN;
	private final Map<CompIDPair, FixConnectionStatusType> sessionStatusMap
		= new LinkedHashMap<CompIDPair, FixConnectionStatusType>();
	private final Map<String, FixConnectionStatusType> destinationStatusMap
		= new LinkedHashMap<String, FixConnectionStatusType>();
	private boolean changed;

	public FixConnectionStatus() {
	}

	public FixConnectionStatus(FixConnectionStatus status) {
		synchronized (status) {
			fixEngineStatus = status.fixEngineStatus;
			sessionStatusMap.putAll(status.sessionStatusMap);
			destinationStatusMap.putAll(status.destinationStatusMap);
			changed = status.changed;
		}
	}

	public synchronized boolean isChanged() {
		return changed;
	}

	public synchronized void resetChanged() {
		changed = false;
	}

	public synchronized FixConnectionStatusType getFixEngineStatus() {
		return fixEngineStatus;
	}

	public synchronized void setFixEngineStatus(FixConnectionStatusType status) {
		if (fixEngineStatus != status) {
			fixEngineStatus = status;
			changed = true;
		}
	}

	/** The status of the session, or null if none is known. */
	public synchronized FixConnectionStatusType getFixSessionStatus(String localCompID, String remoteCompID) {
		return sessionStatusMap.get(new CompIDPair(localCompID, remoteCompID));
	}

	public synchronized void setFixSessionStatus(String localCompID, String remoteCompID, FixConnectionStatusType status) {
		if (sessionStatusMap.put(new CompIDPair(localCompID, remoteCompID), status) != status) {
			changed = true;
		}
	}

	/** The status of the destination, or null if none is known. */
	public synchronized FixConnectionStatusType getFixSessionStatus(String destinationName) {
		return destinationStatusMap.get(destinationName);
	}

	public synchronized void setFixSessionStatus(String destinationName, FixConnectionStatusType status) {
		if (destinationStatusMap.put(destinationName, status) != status) {
			changed = true;
		}
	}

	public synchronized void removeFixSessionStatusesEntry(String destinationName) {
		if (destinationStatusMap.remove(destinationName) != null) {
			changed = true;
		}
	}

	/** The session statuses by comp ID pair. */
	public synchronized Map<CompIDPair, FixConnectionStatusType> getFixSessionStatusMap() {
		return new HashMap<CompIDPair, FixConnectionStatusType>(sessionStatusMap);
	}

	/** The session statuses by destination name. */
	public synchronized Map<String, FixConnectionStatusType> getFixSessionStatuses() {
		return new HashMap<String, FixConnectionStatusType>(destinationStatusMap);
	}

	/**
	 * Takes the engine status and every session status of the other status; sessions the other
	 * does not name keep theirs.
	 */
	public void update(IFixConnectionStatus status) {
		FixConnectionStatusType engineStatus = status.getFixEngineStatus();
		Map<CompIDPair, FixConnectionStatusType> sessions = status.getFixSessionStatusMap();
		Map<String, FixConnectionStatusType> destinations = status.getFixSessionStatuses();
		synchronized (this) {
			setFixEngineStatus(engineStatus);
			for (Map.Entry<CompIDPair, FixConnectionStatusType> e : sessions.entrySet()) {
				setFixSessionStatus(e.getKey().getLocalCompID(), e.getKey().getRemoteCompID(), e.getValue());
			}
			for (Map.Entry<String, FixConnectionStatusType> e : destinations.entrySet()) {
				setFixSessionStatus(e.getKey(), e.getValue());
			}
		}
	}

	public synchronized String toString() {
		return "FixConnectionStatus[engine=" + fixEngineStatus + ", sessions=" + sessionStatusMap
			+ ", destinations=" + destinationStatusMap + "]";
	}
}
