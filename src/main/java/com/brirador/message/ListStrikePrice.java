package com.brirador.message;

/**
 * Strike prices for an order list (FIX ListStrikePrice, MsgType m).
 */
public class ListStrikePrice extends Message {

	private static final long serialVersionUID = 1L;

	public ListStrikePrice(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 13;
	}

	public String getListID() {
		return getField(66);
	}

	public String getUniqueID() {
		return getListID();
	}
}
