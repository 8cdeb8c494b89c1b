package com.brirador.server;

import java.io.Serializable;

/**
 * A named place orders are routed to: the FIX session from the sender comp ID (ours) to the
 * destination's comp ID.
 */
public class Destination implements Serializable {
	private static final long serialVersionUID = 1L;

	private String destinationName;
	private String senderCompID;
	private String compId;

	public Destination(String destinationName, String senderCompID, String compId) {
		this.destinationName = destinationName;
		this.senderCompID = senderCompID;
		this.compId = compId;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/** The local comp ID of the session. */
	public String getSenderCompID() {
		return senderCompID;
	}

	/** The remote comp ID of the session. */
	public String getCompId() {
		return compId;
	}

	public String toString() {
		return destinationName;
	}
}
