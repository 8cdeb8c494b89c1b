package com.brirador.message;

/**
 * A message that belongs to a ticket: an order, a request on an order, or a report on it.
 */
public abstract class TicketMessage extends Message {

	private static final long serialVersionUID = 1L;

	/** The ID of the ticket the message belongs to; not a FIX field. */
	public String TicketID;

	protected TicketMessage(String msgType) {
		super(msgType);
	}

	protected TicketMessage(String raw, String delim) {
		super(raw, delim);
	}

	public String getTicketID() {
		return TicketID;
	}
}
