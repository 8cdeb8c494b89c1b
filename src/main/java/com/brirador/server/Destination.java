package com.brirador.server;

import com.aldavio.configuration.Config;

import java.io.Serializable;

/**
 * A named place orders are routed to: the FIX session from the sender comp ID (ours) to the
 * destination's comp ID.
 */
public class Destination implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SENDER_COMP_ID = "Sender Comp ID";
	public static final String TARGET_COMP_ID = "Target Comp ID";

	private String destinationName;
	private String senderCompID;
	private String compId;

	public Destination(String destinationName, String senderCompID, String compId) {
		this.destinationName = destinationName;
		this.senderCompID = senderCompID;
		this.compId = compId;
	}

	/**
	 * The destination of a "/Destination" configuration: named as the configuration, its session
	 * from the settings "Sender Comp ID" (ours) and "Target Comp ID"; null when either is not set.
	 */
	public static Destination getDestination(Config config) {
		String senderCompID = value(config, SENDER_COMP_ID);
		String compId = value(config, TARGET_COMP_ID);
		if (senderCompID == null || compId == null) {
			return null;
		}
		return new Destination(config.getId(), senderCompID, compId);
	}

	/** Takes the session of the configuration, where it sets one. */
	public void modify(Config config) {
		String newSenderCompID = value(config, SENDER_COMP_ID);
		String newCompId = value(config, TARGET_COMP_ID);
		if (newSenderCompID != null) {
			senderCompID = newSenderCompID;
		}
		if (newCompId != null) {
			compId = newCompId;
		}
	}

	private static String value(Config config, String key) {
		Config child = config.getChild(key);
		String value = child == null || child.getValue() == null ? null : child.getStringValue().trim();
		return value == null || value.length() == 0 ? null : value;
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
