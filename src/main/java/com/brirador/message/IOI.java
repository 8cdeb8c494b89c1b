package com.brirador.message;

/**
 * An indication of interest (FIX MsgType 6).
 */
public class IOI extends TicketMessage {

	private static final long serialVersionUID = 1L;

	public String IOIID;

	/** True for an indication received from a counterparty, false for one sent out. */
	private boolean inbound;

	public IOI(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 5;
	}

	public String getUniqueID() {
		return IOIID;
	}

	public boolean isInbound() {
		return inbound;
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}
}
