/*
 * A list cancel request, identified by its ListID (tag 66), that is either parsed from a raw
 * string or built for sending.
 */
package com.brirador.message;

/**
 * A request to cancel an order list (FIX ListCancelRequest, MsgType K).
 */
public class ListCancelRequest extends Message {

	private static final long serialVersionUID = 1L;

	public ListCancelRequest() {
		super("K");
	}

	public ListCancelRequest(String raw, String delim) {
		super(raw, delim);
	}

	/**
	 * Sets tag 66 and the destination; the destination is not a FIX field, so it does not appear
	 * in the raw string.
	 */
	public static ListCancelRequest createListCancelRequest(String listID, String destination) {
		ListCancelRequest request = new ListCancelRequest();
		request.setField(66, listID);
		request.setDestinationName(destination);
		return request;
	}

	public short getType() {
		return 12;
	}

	public String getListID() {
		return getField(66);
	}

	public String getUniqueID() {
		return getListID();
	}
}
