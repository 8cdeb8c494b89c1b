package com.brirador.message;

/**
 * A request to cancel an order (FIX OrderCancelRequest, MsgType F).
 */
public class OrderCancel extends SymbolMessage {

	private static final long serialVersionUID = 1L;

	public OrderCancel() {
		super("F");
	}

	public OrderCancel(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 3;
	}

	public String getOrigClOrdID() {
		return getField(41);
	}
}
