package com.brirador.message;

/**
 * An acknowledgement of an allocation (FIX AllocationInstructionAck, MsgType P).
 */
public class AllocationAck extends Message {

	private static final long serialVersionUID = 1L;

	public AllocationAck(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 26;
	}

	public String getAllocID() {
		return getField(70);
	}

	public String getUniqueID() {
		return getAllocID();
	}
}
