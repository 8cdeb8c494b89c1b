package com.brirador.message;

/**
 * The status of an order list (FIX ListStatus, MsgType N).
 */
public class ListStatus extends Message {

	private static final long serialVersionUID = 1L;

	public ListStatus(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 20;
	}

	public String getListID() {
		return getField(66);
	}

	public String getUniqueID() {
		return getListID();
	}
}
