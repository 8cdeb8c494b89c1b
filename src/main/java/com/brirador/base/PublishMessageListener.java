/*
 * Declares one callback per message type, each taking the message and the raw Map that identifies
 * its client; the interface sets no call order or thread, so each implementation decides how and
 * when to publish.
 */
package com.brirador.base;

import com.brirador.message.AllocationAck;
import com.brirador.message.BidRequest;
import com.brirador.message.BidResponse;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListExecute;
import com.brirador.message.ListStatus;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.ListStrikePrice;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.SettlementInstructions;
import com.brirador.message.ZOrder;

import java.util.List;
import java.util.Map;

/**
 * Publishes the messages {@link MessageBinder} has bound to their tickets; clientID names the
 * client they came from.
 */
public interface PublishMessageListener {

	/**
	 * The client Map is raw, so the types of its keys and values are set by the caller and not
	 * checked here.
	 */
	void handleIndication(IOI ioi, Map clientID);

	/**
	 * The only callback that takes several messages at once; all orders in one call share the one
	 * client Map.
	 */
	void handleOrder(List<ZOrder> orders, Map clientID);

	void handleOrderCancelRequest(OrderCancel cancel, Map clientID);

	void handleOrderReplaceRequest(OrderReplace replace, Map clientID);

	void handleOrderStatusRequest(OrderStatus status, Map clientID);

	void handleExecution(Execution execution, Map clientID);

	void handleOrderCancelReject(CancelReject reject, Map clientID);

	void handleDKTrade(DKTrade dkTrade, Map clientID);

	/**
	 * Allocation comes from this package, unlike the other message types, which come from the
	 * message package.
	 */
	void handleAllocation(Allocation allocation, Map clientID);

	void handleAllocationAck(AllocationAck allocationAck, Map clientID);

	void handleSettlementInstructions(SettlementInstructions instructions, Map clientID);

	void handleListExecute(ListExecute listExecute, Map clientID);

	void handleListStatus(ListStatus listStatus, Map clientID);

	void handleListStatusRequest(ListStatusRequest request, Map clientID);

	void handleListStrikePrice(ListStrikePrice strikePrice, Map clientID);

	void handleBidRequest(BidRequest request, Map clientID);

	void handleBidResponse(BidResponse response, Map clientID);

	/**
	 * A whole order list arrives as one OrderList object, unlike handleOrder, which takes its
	 * orders as a List.
	 */
	void handleOrderList(OrderList orderList, Map clientID);

	void handleListCancelRequest(ListCancelRequest request, Map clientID);

	/** A session-level reject of a message sent. */
	void handleReject(RejectMessage reject, Map clientID);
}
