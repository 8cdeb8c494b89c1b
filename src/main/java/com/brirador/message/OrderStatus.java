package com.brirador.message;

/**
 * A request for the status of an order (FIX OrderStatusRequest, MsgType H).
 */
public class OrderStatus extends TicketMessage {

	private static final long serialVersionUID = 1L;

	public OrderStatus(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 4;
	}
}
