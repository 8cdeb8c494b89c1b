package com.brirador.message;

/**
 * An instruction to execute an order list (FIX ListExecute, MsgType L).
 */
public class ListExecute extends Message {

	private static final long serialVersionUID = 1L;

	public ListExecute(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 21;
	}

	public String getListID() {
		return getField(66);
	}

	public String getUniqueID() {
		return getListID();
	}
}
