package com.brirador.message;

/**
 * A rejection of a cancel or replace request (FIX OrderCancelReject, MsgType 9).
 */
public class CancelReject extends TicketMessage {

	private static final long serialVersionUID = 1L;

	public int CxlRejReason;
	public String OrderID;
	public String Text;

	public CancelReject() {
		super("9");
	}

	public CancelReject(String raw, String delim) {
		super(raw, delim);
	}

	/** The reject of a cancel request, to be sent back to whoever sent it. */
	public CancelReject(OrderCancel cancel) {
		this();
		answer(cancel, "1");
	}

	/** The reject of a replace request, to be sent back to whoever sent it. */
	public CancelReject(OrderReplace replace) {
		this();
		answer(replace, "2");
	}

	private void answer(TicketMessage request, String responseTo) {
		OrderID = request.getOrderID();
		setField(11, request.getClOrdID());
		setField(41, request.getField(41));
		setField(434, responseTo);
		SenderCompID = request.TargetCompID;
		SenderSubID = request.TargetSubID;
		TargetCompID = request.SenderCompID;
		TargetSubID = request.SenderSubID;
		TicketID = request.TicketID;
		setBasketID(request.getBasketID());
		setWaveID(request.getWaveID());
		setDestinationName(request.getDestinationName());
	}

	public short getType() {
		return 6;
	}

	public String getOrderID() {
		return OrderID;
	}
}
