package com.brirador.server;

/**
 * The end of day of one FIX session, started or completed, as the FIX engine at host:port
 * reported it. Listeners are given it to log.
 */
public class EndOfDayEvent {

	private final String host;
	private final int port;
	private final String sessionID;
	private final String localCompID;
	private final String remoteCompID;
	private final boolean completed;

	public EndOfDayEvent(String host, int port, String sessionID, String localCompID, String remoteCompID, boolean completed) {
		this.host = host;
		this.port = port;
		this.sessionID = sessionID;
		this.localCompID = localCompID;
		this.remoteCompID = remoteCompID;
		this.completed = completed;
	}

	public String toString() {
		return "EndOfDayEvent[" + host + ":" + port + " " + sessionID + " " + localCompID + "/" + remoteCompID
			+ (completed ? " completed]" : " started]");
	}
}
