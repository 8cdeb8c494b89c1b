/*
 * Lazily created singleton that receives published messages from MessageBinder and FIX connection
 * status changes from FixEngineStateInfo, then forwards them to the server protocol driver. Each
 * handler wraps its message in a one-element list inside a MessageBean tagged with a short type
 * code. Order-level messages also carry basket and wave IDs. The bean and the client ID map go to
 * processInboundMessages, or to processOutboundMessages for rejects, executions and cancel
 * rejects. Every throwable from the driver is logged under the handler's label and not rethrown.
 * Construction happens once through getInstance, registers both listeners, caches the driver and
 * starts the shared notifier.
 */
package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.MessageBean;
import com.brirador.base.MessageBinder;
import com.brirador.base.PublishMessageListener;
import com.brirador.base.Ticket;
import com.brirador.message.AllocationAck;
import com.brirador.message.BidRequest;
import com.brirador.message.BidResponse;
import com.brirador.message.CancelReject;
import com.brirador.message.CustomMessage;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListExecute;
import com.brirador.message.ListStatus;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.ListStrikePrice;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.SettlementInstructions;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.MessageNotifier;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.IFixConnectionStatusListener;
import com.brirador.utils.FixEngineStateInfo;
import com.brirador.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ServerSideMessageHandler
		implements PublishMessageListener, IFixConnectionStatusListener {
	/**
	 * volatile is needed for the double-checked locking in getInstance, so another thread cannot
	 * see a reference to a partly built instance.
	 */
	private static volatile ServerSideMessageHandler singleton = null;

	/**
	 * Source name passed to every Log.error call in this class.
	 */
	private String className = "ServerSideMessageHandler";

	/**
	 * Read once at construction, so a driver set on ServerSideConnection later is never seen by
	 * this handler.
	 */
	private IServerSideProtocolDriver serverDriver;

	/**
	 * Notifier from the ZConnection instance; it is started by the constructor.
	 */
	private MessageNotifier notifier;

	/**
	 * The constructor has side effects: it registers this object with MessageBinder and
	 * FixEngineStateInfo and starts the notifier. It is private so that these happen only through
	 * getInstance.
	 */
	private ServerSideMessageHandler() {
		MessageBinder.getInstance().setPublishMessageListener(this);
		this.serverDriver = ServerSideConnection.getProtocolDriver();
		FixEngineStateInfo fixEngine = FixEngineStateInfo.getInstance();
		fixEngine.addFixConnectionStatusListener(this);
		notifier = ZConnection.getInstance().getNotifier();
		// Because the constructor runs only once, this start call runs at most once per class
		// loader.
		notifier.start();

	}

	public static ServerSideMessageHandler getInstance() {
		// The first check avoids locking once the instance exists; the second check, inside the
		// lock, stops two threads that both saw null from each building one.
		if (singleton == null) {
			synchronized (ServerSideMessageHandler.class) {
				if (singleton == null) {
					singleton = new ServerSideMessageHandler();
				}
			}
		}
		return singleton;

	}

	public void handleIndication(IOI iOI, Map clientID) {
		try {
			// A new list is built on every call, so each bean the driver receives holds exactly
			// this one message.
			List<Message> messageList = new ArrayList<>();
			messageList.add(iOI);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 5, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleIndication", e);
		}

	}

	/**
	 * Rejects go to the outbound path, unlike the inbound indication above.
	 */
	public void handleReject(RejectMessage reject, Map clientID) {
		try {
			List messageList = new ArrayList();
			messageList.add(reject);
			this.serverDriver.processOutboundMessages(clientID,
					new MessageBean((short) 8, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleReject", e);
		}
	}

	/**
	 * Tickets delivered to this listener method are ignored.
	 */
	public void handleTicket(Ticket ticket, Map clientID) {
	}

	/**
	 * Passes the ticket IDs straight to the driver without wrapping them in a MessageBean.
	 */
	public void flushAllMessagesOfTicket(Map clientid, String[] ticketIDS) {
		try {
			this.serverDriver.flushAllMessagesOfTicket(clientid, ticketIDS);
		} catch (Throwable e) {
			Log.error(className, "flushAllMessagesOfTicket", e);
		}
	}

	public void handleOrderList(OrderList orderList, Map clientID) {
		try {
			List messageList = new ArrayList();
			messageList.add(orderList);
			// List-level messages such as this one use the MessageBean constructor without basket
			// and wave IDs.
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 9, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleOrderList", e);
		}

	}

	public void handleListCancelRequest(ListCancelRequest lcr, Map clientID) {
		try {
			List messageList = new ArrayList();
			messageList.add(lcr);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 12, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleListCancelRequest", e);
		}

	}

	/**
	 * Allocations are sent inbound with code 10; their acknowledgements below use code 26.
	 */
	public void handleAllocation(Allocation allocation, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(allocation);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 10, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleAllocation", e);
		}
	}

	public void handleAllocationAck(AllocationAck allocationAck, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(allocationAck);
			
			this.serverDriver.processInboundMessages(clientID, new MessageBean(
					(short) 26, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleAllocationAck", e);
		}
	}

	public void handleSettlementInstructions(SettlementInstructions settlementInstructions,Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(settlementInstructions);
			
			this.serverDriver.processInboundMessages(clientID,new MessageBean((short) 27,messageList));

		} catch (Throwable e) {
			Log.error(className, "handleSettlementInstructions", e);
		}

	}

	public void handleOrder(ZOrder order, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(order);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 1, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleOrder", e);
		}
	}

	/**
	 * Unlike the single-order overload, this sends the caller's own list rather than building a
	 * new one, with the same code 1.
	 */
	public void handleOrder(List<ZOrder> orderList, Map clientID) {
		try {
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 1, orderList));
		} catch (Throwable e) {
			Log.error(className, "handleOrder(List<ZOrder>)", e);
		}
	}

	/*******************************************************************************
	 * The order cancel message is from external system/client to the server
	 ******************************************************************************/
	public void handleOrderCancelRequest(OrderCancel order, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(order);
			// Cancel, replace, status, execution, cancel reject and DK trade messages use the
			// constructor that also takes the basket and wave IDs read from the message.
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean(order.getBasketID(), order.getWaveID(),
							(short) 3, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleOrderCancelRequest", e);
		}

	}

	public void handleOrderReplaceRequest(OrderReplace replace, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(replace);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean(replace.getBasketID(), replace.getWaveID(),
							(short) 7, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleOrderReplaceRequest", e);
		}
	}

	public void handleOrderStatusRequest(OrderStatus os, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(os);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean(os.getBasketID(), os.getWaveID(),
							(short) 4, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleOrderStatusRequest", e);
		}
	}

	/**
	 * Executions travel the outbound path with code 2, keyed by the execution's basket and wave.
	 */
	public void handleExecution(Execution execution, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(execution);
			this.serverDriver.processOutboundMessages(clientID,
					new MessageBean(execution.getBasketID(), execution
							.getWaveID(), (short) 2, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleExecution", e);
		}

	}

	/**
	 * Cancel rejects are the third message kind, after rejects and executions, sent through
	 * processOutboundMessages.
	 */
	public void handleOrderCancelReject(CancelReject cancelReject, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(cancelReject);
			this.serverDriver.processOutboundMessages(clientID, new MessageBean(
					cancelReject.getBasketID(), cancelReject.getWaveID(),
					(short) 6, messageList));

		} catch (Throwable e) {
			Log.error(className, "handleOrderCancelReject", e);
		}

	}

	// Forwards FIX connection status changes to the protocol driver

	@Override
	public void statusChanged(IFixConnectionStatus fixConnectionStatus) {
		// A failure here is logged under the label notifyStatus rather than under the method's own
		// name.
		try {
			this.serverDriver.statusChanged(fixConnectionStatus);
		} catch (Throwable t) {
			Log.error(className, "notifyStatus", t);
		}
	}

	/**
	 * DK trades are inbound and carry basket and wave IDs, like order cancels.
	 */
	public void handleDKTrade(DKTrade dkTrade, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(dkTrade);
			this.serverDriver.processInboundMessages(clientID, new MessageBean(
					dkTrade.getBasketID(), dkTrade.getWaveID(),
					(short) 22, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleDKTrade", e);
		}
	}

	/**
	 * List execute (21), list status (20), list status request (11) and list strike price (13) are
	 * all inbound, without basket or wave IDs.
	 */
	public void handleListExecute(ListExecute le, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(le);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 21, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleListExecute", e);
		}
	}

	public void handleListStatus(ListStatus ls, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(ls);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 20, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleListStatus", e);
		}
	}

	public void handleListStatusRequest(ListStatusRequest lsr, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(lsr);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 11, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleListStatusRequest", e);
		}
	}

	public void handleListStrikePrice(ListStrikePrice lsp, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(lsp);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 13, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleListStrikePrice", e);
		}
	}

	/**
	 * Bid requests use code 24 and bid responses use 23; both go inbound.
	 */
	public void handleBidRequest(BidRequest msg, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(msg);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 24, messageList));
		}

		catch (Throwable ex) {
			Log.error(className, "handleBidRequest", ex);
		}
	}

	public void handleBidResponse(BidResponse msg, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(msg);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 23, messageList));
		}

		catch (Throwable ex) {
			Log.error(className, "handleBidResponse", ex);
		}
	}

	/**
	 * Custom messages go inbound with code 25 and get no other handling here.
	 */
	public void handleCustomMessage(CustomMessage customMsg, Map clientID) {
		try {
			List<Message> messageList = new ArrayList<>();
			messageList.add(customMsg);
			this.serverDriver.processInboundMessages(clientID,
					new MessageBean((short) 25, messageList));
		} catch (Throwable e) {
			Log.error(className, "handleCustomMessage", e);

		}
	}

}
