/*
 * Callback contract for whatever consumes traffic from socket clients: one method per inbound
 * message type, plus notices when a client joins or leaves. Each call carries the clientSocketID
 * of the connection involved, the same ID that SocketServer.sendMessage takes to reach that
 * client.
 */
package com.brirador.sahara.server.socket;

import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.ZOrder;

public interface AldavioMessageListener {

	void onIOIEvent(IOI ioi, String clientSocketID);

	void onOrderEvent(ZOrder order, String clientSocketID);

	void onOrderStatusEvent(OrderStatus orderStatus, String clientSocketID);

	void onOrderCancelEvent(OrderCancel orderCancel, String clientSocketID);

	void onExecutionEvent(Execution execution, String clientSocketID);

	void onCancelRejectEvent(CancelReject cancelReject, String clientSocketID);

	void onRejectEvent(RejectMessage reject, String clientSocketID);

	void onOrderReplaceEvent(OrderReplace orderReplace, String clientSocketID);

	void onOrderListEvent(OrderList orderList, String clientSocketID);

	void onListCancelRequestEvent(ListCancelRequest listCancel, String clientSocketID);

	void onListStatusRequestEvent(ListStatusRequest listStatusRequest, String clientSocketID);

	/**
	 * Join and leave notices carry only the connection ID and no message.
	 */
	void onClientJoinedEvent(String clientSocketID);

	void onClientLeftEvent(String clientSocketID);

}
