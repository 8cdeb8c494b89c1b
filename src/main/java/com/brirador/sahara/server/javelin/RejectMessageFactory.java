/*
 * Turns a raw inbound message into a reply that rejects it, with the text for an unauthorized
 * session. processUnknownMsg reads the message type out of the raw text and passes it to one of
 * three builders. A cancel request and a replace request each become a CancelReject, and an order
 * becomes an Execution in a rejected state. Every reply carries the same fixed text, and both
 * kinds of cancel reject carry the same reason code.
 */
package com.brirador.sahara.server.javelin;

import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.ZOrder;
import com.brirador.utils.format.Dates;
import com.brirador.zclasses.ClorderID;

/**
 * @Description: This class is used to build rejects and cancel rejects
 */
public class RejectMessageFactory {

	private static final String FIX_DELIM = "";
	/**
	 * Text put on every reject built here, in Execution.Text or CancelReject.Text.
	 */
	private static final String REJECT_REASON_MESSAGE = "Unauthorized FIX Session";
	/**
	 * Set as CxlRejReason on both kinds of cancel reject; the order reject sets no reason code.
	 */
	private static final int REJECT_REASON_CODE = 1;
	
	/**
	 * This method will return a reject message for the raw message, or null if its type is not handled.
	 * @return Message
	 */
	public static Message processUnknownMsg(String rawString) throws Exception {
		Message msg = null;
		int off = rawString.indexOf("")+4;
		// The type value starts four characters past the located tag and runs to the next
		// delimiter; if no delimiter follows, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		int endsIdx = rawString.indexOf("",off);
		String msgType = rawString.substring(off, endsIdx);	
		if("".equals(msgType)) {
			msg = createOrderCancelRejectMessage(rawString);
		} else if("".equals(msgType)){
			msg = createOrderReplaceRejectMessage(rawString);			
		} else if("".equals(msgType)) {
			msg = createOrderRejectMessage(rawString);
		}
		// Null for any type not matched above, so callers must check before sending.
		return msg;
	}
	
	private static Message createOrderRejectMessage(String rawString) throws Exception {
		ZOrder order = new ZOrder(rawString, "");
		Execution execution = new Execution();
		execution.setOrderID(order.getOrderID());
		// OrderID falls back to the order's ClOrdID, so it is left null or empty only if ClOrdID
		// is too.
		if ((execution.getOrderID() == null) || ("".equals(execution.getOrderID()))) {
			execution.setOrderID(order.getClOrdID());
		}
		execution.ClOrdID = order.getClOrdID();
		execution.ExecID = ClorderID.getInstance().getUniqueId((short)2);
		execution.ExecTransType = "0";
		execution.OrdStatus = "8"; 
		// ExecType copies OrdStatus so both fields report the same state.
		execution.ExecType = execution.OrdStatus;
		execution.ClientID = order.ClientID;
		execution.Account = order.Account;
		execution.SettlmntTyp = order.SettlmntTyp;
		execution.FutSettDate = order.FutSettDate;
		execution.ExecInst = order.ExecInst;
		execution.setSymbol(order.getSymbol());
		execution.setSymbolSfx(order.getSymbolSfx());
		execution.SecurityID = order.SecurityID;
		execution.IDSource = order.IDSource;
		execution.Issuer = order.Issuer;
		execution.SecurityDesc = order.SecurityDesc;
		execution.Side = order.getSide();
		execution.setOrderQty(order.getOrderQuantity());
		execution.OrdType = order.getOrdType();
		execution.Price = order.Price;
		execution.StopPx = order.StopPx;
		execution.setMinQuantity(order.getMinQuantity());
		execution.Currency = order.Currency;
		execution.TimeInForce = order.getTimeInForce();
		execution.ExpireTime = order.ExpireTime;
		// Commission is copied only when positive; zero or negative leaves the Execution's own
		// default.
		if (order.Commission > 0) {
			execution.Commission = order.Commission;
		}
		execution.CommType = order.CommType;
		execution.Rule80A = order.Rule80A;
		// Nothing was filled: the last, leaves and cumulative quantities and both prices are
		// zeroed.
		execution.setLastShares(0);
		execution.setLeavesQty(0);
		execution.LastPx = 0;
		execution.Text = REJECT_REASON_MESSAGE;

		execution.setCumQty(0);
		execution.AvgPx = 0;
		execution.SettlCurrency = order.SettlCurrency;

		// Sender and target IDs are swapped so the reject is addressed back to whoever sent the
		// order.
		execution.SenderSubID = order.TargetSubID;
		execution.SenderCompID = order.TargetCompID;

		execution.TargetCompID = order.SenderCompID;
		execution.TargetSubID = order.SenderSubID;

		execution.TicketID = order.TicketID;
		execution.SendingTime = Dates.getFixUtcTimestamp();
		execution.OrigClOrdID = order.getClOrdID();
		execution.MaturityMonthYear = order.MaturityMonthYear;
		execution.MaturityDay = order.MaturityDay;
		return execution;
	}
	
	private static Message createOrderReplaceRejectMessage(String rawString) {
		OrderReplace orderReplace = new OrderReplace(rawString, "");
		CancelReject replaceReject = new CancelReject(orderReplace);
		// The CancelReject is built from the request itself and then patched: OrderID falls back
		// to the request's ClOrdID when missing, and the reason code and text are set.
		if ((replaceReject.getOrderID() == null) || ("".equals(replaceReject.getOrderID()))) {
			replaceReject.OrderID = orderReplace.getClOrdID();
		}
		replaceReject.CxlRejReason = REJECT_REASON_CODE;
		replaceReject.Text = REJECT_REASON_MESSAGE;
		return replaceReject;
	}
		
	private static Message createOrderCancelRejectMessage(String rawString) {
		OrderCancel orderCancel = new OrderCancel(rawString, "");
		// Same steps as the replace reject, starting from the cancel request.
		CancelReject canelReject = new CancelReject(orderCancel);
		if ((canelReject.getOrderID() == null) || ("".equals(canelReject.getOrderID()))) {
			canelReject.OrderID = orderCancel.getClOrdID();
		}
		canelReject.CxlRejReason = REJECT_REASON_CODE;
		canelReject.Text = REJECT_REASON_MESSAGE;
		return canelReject;
	}
}
