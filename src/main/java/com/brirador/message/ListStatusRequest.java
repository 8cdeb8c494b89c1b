package com.brirador.message;

/**
 * A request for the status of an order list (FIX ListStatusRequest, MsgType M).
 */
public class ListStatusRequest extends Message {

	private static final long serialVersionUID = 1L;

	public ListStatusRequest(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 11;
	}

	public String getListID() {
		return getField(66);
	}

	public String getUniqueID() {
		return getListID();
	}
}
