package com.brirador.message;

/**
 * A session-level reject of a message (FIX Reject, MsgType 3).
 */
public class RejectMessage extends Message {

	private static final long serialVersionUID = 1L;

	public RejectMessage(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 8;
	}
}
