package com.brirador.message;

/**
 * A response to a bid request (FIX BidResponse, MsgType l).
 */
public class BidResponse extends Message {

	private static final long serialVersionUID = 1L;

	public BidResponse(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 23;
	}

	public String getBidID() {
		return getField(390);
	}

	public String getClientBidID() {
		return getField(391);
	}

	public String getUniqueID() {
		return getClientBidID();
	}
}
