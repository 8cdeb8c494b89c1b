/*
 * Holds the mutable state of one session: its ID, the local and remote comp IDs, whether it is
 * connected or restoring, and the inbound and cached sequence numbers. Every field is a plain get
 * and set pair with no checks or locking. The one exception is that setting the session ID also
 * stores its upper-case form, so lookups can use either.
 */
package com.brirador.sahara.server.javelin;

class SessionState {

	private String sessionID;

	private String localCompID;

	private String remoteCompID;

	private boolean restoring;

	private boolean connected;

	private int inboundMessageSequenceNumber;

	private int maxCachedSequenceNumber;

	/**
	 * Kept in step with sessionID only through setSessionID; it has no setter of its own.
	 */
	private String upperCaseSessionID;

	public int getInboundMessageSequenceNumber() {
		return inboundMessageSequenceNumber;
	}

	public void setInboundMessageSequenceNumber(int inboundMessageSequenceNumber) {
		this.inboundMessageSequenceNumber = inboundMessageSequenceNumber;
	}

	public String getLocalCompID() {
		return localCompID;
	}

	public void setLocalCompID(String localCompID) {
		this.localCompID = localCompID;
	}

	public String getRemoteCompID() {
		return remoteCompID;
	}

	public void setRemoteCompID(String remoteCompID) {
		this.remoteCompID = remoteCompID;
	}

	public boolean isRestoring() {
		return restoring;
	}

	public void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getUpperCaseSessionID() {
		return upperCaseSessionID;
	}

	/**
	 * A null argument is stored in sessionID, and then toUpperCase throws NullPointerException,
	 * leaving upperCaseSessionID at its old value.
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
		this.upperCaseSessionID = sessionID.toUpperCase();
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public int getMaxCachedSequenceNumber() {
		return maxCachedSequenceNumber;
	}

	public void setMaxCachedSequenceNumber(int maxCachedSequenceNumber) {
		this.maxCachedSequenceNumber = maxCachedSequenceNumber;
	}

	/**
	 * Lists every field as comma-separated "name : value" pairs; null strings print as null.
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append(" sessionID : ").append(sessionID).append(",");

		sb.append(" localCompID : ").append(localCompID).append(",");

		sb.append(" remoteCompID : ").append(remoteCompID).append(",");

		sb.append(" restoring : ").append(restoring).append(",");

		sb.append(" connected : ").append(connected).append(",");

		sb.append(" inboundMessageSequenceNumber : ").append(inboundMessageSequenceNumber).append(",");

		sb.append(" maxCachedSequenceNumber : ").append(maxCachedSequenceNumber).append(",");

		sb.append(" upperCaseSessionID : ").append(upperCaseSessionID);

		return sb.toString();
	}

}
