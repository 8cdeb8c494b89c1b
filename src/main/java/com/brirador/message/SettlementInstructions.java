/*
 * Holds a FIX settlement instructions message parsed from raw text; its type code is 27 and its
 * SettlInstID (tag 162) identifies it.
 */
package com.brirador.message;

/**
 * Settlement instructions (FIX MsgType T).
 */
public class SettlementInstructions extends Message {

	private static final long serialVersionUID = 1L;

	public SettlementInstructions(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 27;
	}

	public String getSettlInstID() {
		return getField(162);
	}

	/**
	 * The SettlInstID serves as the unique ID, as the ListID does for an order list.
	 */
	public String getUniqueID() {
		return getSettlInstID();
	}
}
