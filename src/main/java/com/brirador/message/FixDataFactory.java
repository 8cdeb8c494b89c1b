/*
 * Picks the message class by the MsgType value alone and passes the whole raw string to that
 * class's parsing constructor. An unknown or missing MsgType gives null, and the factory keeps no
 * state.
 */
package com.brirador.message;

import com.brirador.base.Allocation;

/**
 * Makes message objects from raw FIX strings.
 */
public class FixDataFactory {

	/**
	 * The message of the raw string's MsgType (tag 35), or null for a type the system does not
	 * handle.
	 */
	public Message createMessage(String raw, String delim) {
		// The value starts after "35=": at 3 when it opens the string, otherwise after delim plus
		// "35="; with delim "|", "8=FIX.4.2|35=D|" gives 9+1+3 = 13, so the value is "D".
		int start = raw.startsWith("35=") ? 3 : raw.indexOf(delim + "35=") + delim.length() + 3;
		if (!raw.startsWith("35=") && raw.indexOf(delim + "35=") < 0) {
			return null;
		}
		// When no delim follows the value, MsgType is the last field and runs to the end of the
		// string.
		int end = raw.indexOf(delim, start);
		String msgType = raw.substring(start, end < 0 ? raw.length() : end);
		switch (msgType) {
			case "D": return new ZOrder(raw, delim);
			case "8": return new Execution(raw, delim);
			case "F": return new OrderCancel(raw, delim);
			case "G": return new OrderReplace(raw, delim);
			case "H": return new OrderStatus(raw, delim);
			case "9": return new CancelReject(raw, delim);
			case "6": return new IOI(raw, delim);
			case "Q": return new DKTrade(raw, delim);
			case "3": return new RejectMessage(raw, delim);
			case "E": return new OrderList(raw, delim);
			case "K": return new ListCancelRequest(raw, delim);
			case "L": return new ListExecute(raw, delim);
			case "M": return new ListStatusRequest(raw, delim);
			case "N": return new ListStatus(raw, delim);
			case "m": return new ListStrikePrice(raw, delim);
			case "k": return new BidRequest(raw, delim);
			case "l": return new BidResponse(raw, delim);
			case "J": return new Allocation(raw, delim);
			case "P": return new AllocationAck(raw, delim);
			case "T": return new SettlementInstructions(raw, delim);
			default: return null;
		}
	}
}
