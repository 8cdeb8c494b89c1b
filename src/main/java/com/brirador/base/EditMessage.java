package com.brirador.base;

import java.io.Serializable;
import java.util.Map;

/**
 * A change to the FIX fields of a stored message: the message is found by its ticket, its type
 * and, if given, its unique ID; direction 1 is outbound, 2 inbound.
 */
public class EditMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String ticketID;
	private final String uniqueID;
	private final short messageType;
	private final Map<Integer, String> fields;
	private final int direction;

	public EditMessage(String ticketID, String uniqueID, short messageType, Map<Integer, String> fields, int direction) {
		this.ticketID = ticketID;
		this.uniqueID = uniqueID;
		this.messageType = messageType;
		this.fields = fields;
		this.direction = direction;
	}

	public String getTicketID() {
		return ticketID;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public short getMessageType() {
		return messageType;
	}

	public Map<Integer, String> getFields() {
		return fields;
	}

	public int getDirection() {
		return direction;
	}
}
