package com.brirador.message;

/**
 * A request to replace an order (FIX OrderCancelReplaceRequest, MsgType G).
 */
public class OrderReplace extends OrderMessage {

	private static final long serialVersionUID = 1L;

	public OrderReplace() {
		super("G");
	}

	public OrderReplace(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 7;
	}

	public String getOrderType() {
		return OrdType;
	}

	public String getOrigClOrdID() {
		return getField(41);
	}
}
