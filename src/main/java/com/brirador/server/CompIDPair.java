/*
 * Keeps a comp ID pair as an unchangeable value, with null-tolerant equality and a matching hash,
 * so pairs can serve as map and set keys.
 */
package com.brirador.server;

import java.io.Serializable;

/**
 * The local and remote comp IDs of a FIX session; equal pairs name the same session.
 */
public class CompIDPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String localCompID;
	private final String remoteCompID;

	public CompIDPair(String localCompID, String remoteCompID) {
		this.localCompID = localCompID;
		this.remoteCompID = remoteCompID;
	}

	public String getLocalCompID() {
		return localCompID;
	}

	public String getRemoteCompID() {
		return remoteCompID;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CompIDPair)) {
			return false;
		}
		CompIDPair other = (CompIDPair) o;
		return equal(localCompID, other.localCompID) && equal(remoteCompID, other.remoteCompID);
	}

	/**
	 * Two nulls count as equal, so a pair with a missing comp ID still matches its twin.
	 */
	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * A null ID hashes as 0, so equal pairs hash alike; for example (null, null) gives 31 * 0 + 0
	 * = 0.
	 */
	public int hashCode() {
		return 31 * (localCompID == null ? 0 : localCompID.hashCode())
			+ (remoteCompID == null ? 0 : remoteCompID.hashCode());
	}

	public String toString() {
		return "(" + localCompID + ", " + remoteCompID + ")";
	}
}
