package com.brirador.message;

/**
 * A refusal of an execution (FIX DontKnowTrade, MsgType Q).
 */
public class DKTrade extends TicketMessage {

	private static final long serialVersionUID = 1L;

	public DKTrade(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 22;
	}

	public String getExecID() {
		return getField(17);
	}

	public String getUniqueID() {
		return getExecID();
	}
}
