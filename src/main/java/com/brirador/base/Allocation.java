package com.brirador.base;

import com.brirador.message.Message;

/**
 * An allocation of fills to accounts (FIX Allocation, MsgType J).
 */
public class Allocation extends Message {

	private static final long serialVersionUID = 1L;

	/** True for an allocation of the sell side, which the load and send paths keep apart. */
	private boolean sellSide;

	public Allocation(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 10;
	}

	public String getAllocID() {
		return getField(70);
	}

	public String getUniqueID() {
		return getAllocID();
	}

	public boolean isSellSide() {
		return sellSide;
	}

	public void setSellSide(boolean sellSide) {
		this.sellSide = sellSide;
	}
}
