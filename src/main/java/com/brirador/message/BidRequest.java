package com.brirador.message;

/**
 * A request for bids on a list (FIX BidRequest, MsgType k).
 */
public class BidRequest extends Message {

	private static final long serialVersionUID = 1L;

	public BidRequest(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 24;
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
