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
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.SettlementInstructions;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;

import java.util.List;
import java.util.Map;

/**
 * Binds messages to their tickets, then hands them to the publish listener, which sends them on
 * to the clients. New inbound orders become inbound tickets in the inbox; requests on inbound
 * orders are bound to the inbox's tickets; allocations, list and bid messages go on as they are.
 */
public final class MessageBinder {

	private static final String CLASS_NAME = "MessageBinder";

	private static final MessageBinder SINGLETON = new MessageBinder();

	private volatile PublishMessageListener publishMessageListener;

	private MessageBinder() {
	}

	public static MessageBinder getInstance() {
		return SINGLETON;
	}

	public void setPublishMessageListener(PublishMessageListener listener) {
		this.publishMessageListener = listener;
	}

	/** New inbound orders: each becomes an inbound ticket in the inbox. */
	public void handleOrder(List orders, Map clientID) {
		Inbox inbox = Inbox.getInstance();
		for (Object order : orders) {
			inbox.handleTicket(new Ticket((ZOrder) order, false));
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleOrder((List<ZOrder>) orders, clientID);
		}
	}

	public void handleOrderCancelRequest(OrderCancel cancel, Map clientID) {
		Ticket ticket = inboundTicket(cancel.getTicketID(), "handleOrderCancelRequest");
		if (ticket != null) {
			ticket.addOrderCancel(cancel);
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleOrderCancelRequest(cancel, clientID);
		}
	}

	public void handleOrderReplaceRequest(OrderReplace replace, Map clientID) {
		Ticket ticket = inboundTicket(replace.getTicketID(), "handleOrderReplaceRequest");
		if (ticket != null) {
			ticket.addOrderReplace(replace);
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleOrderReplaceRequest(replace, clientID);
		}
	}

	public void handleOrderStatusRequest(OrderStatus status, Map clientID) {
		Ticket ticket = inboundTicket(status.getTicketID(), "handleOrderStatusRequest");
		if (ticket != null) {
			ticket.addOrderStatus(status);
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleOrderStatusRequest(status, clientID);
		}
	}

	public void handleDKTrade(DKTrade dkTrade, Map clientID) {
		Ticket ticket = inboundTicket(dkTrade.getTicketID(), "handleDKTrade");
		if (ticket != null) {
			ticket.addDKTrade(dkTrade);
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleDKTrade(dkTrade, clientID);
		}
	}

	/** An execution on an outbound order: bound to its ticket, whose listeners hear of it. */
	public void handleExecution(Execution execution, Map clientID) {
		Ticket ticket = outboundTicket(execution.getTicketID(), "handleExecution");
		if (ticket != null) {
			ticket.addExecution(execution);
			ZConnection.getTicketStore().fireMessageBound(ticket, execution);
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleExecution(execution, clientID);
		}
	}

	/** A cancel reject on an outbound order: bound to its ticket, whose listeners hear of it. */
	public void handleOrderCancelReject(CancelReject cancelReject, Map clientID) {
		Ticket ticket = outboundTicket(cancelReject.getTicketID(), "handleOrderCancelReject");
		if (ticket != null) {
			ticket.addCancelReject(cancelReject);
			ZConnection.getTicketStore().fireMessageBound(ticket, cancelReject);
		}
		if (publishMessageListener != null) {
			publishMessageListener.handleOrderCancelReject(cancelReject, clientID);
		}
	}

	public void handleIndication(IOI ioi, Map clientID) {
		if (publishMessageListener != null) {
			publishMessageListener.handleIndication(ioi, clientID);
		}
	}

	/** An allocation, allocation ack, settlement instructions, list or bid message or session reject, bound to no ticket. */
	public void handleMessage(Message message, Map clientID) {
		PublishMessageListener listener = publishMessageListener;
		if (listener == null) {
			return;
		}
		if (message instanceof Allocation) {
			listener.handleAllocation((Allocation) message, clientID);
		} else if (message instanceof AllocationAck) {
			listener.handleAllocationAck((AllocationAck) message, clientID);
		} else if (message instanceof SettlementInstructions) {
			listener.handleSettlementInstructions((SettlementInstructions) message, clientID);
		} else if (message instanceof ListExecute) {
			listener.handleListExecute((ListExecute) message, clientID);
		} else if (message instanceof ListStatus) {
			listener.handleListStatus((ListStatus) message, clientID);
		} else if (message instanceof ListStatusRequest) {
			listener.handleListStatusRequest((ListStatusRequest) message, clientID);
		} else if (message instanceof ListStrikePrice) {
			listener.handleListStrikePrice((ListStrikePrice) message, clientID);
		} else if (message instanceof BidRequest) {
			listener.handleBidRequest((BidRequest) message, clientID);
		} else if (message instanceof BidResponse) {
			listener.handleBidResponse((BidResponse) message, clientID);
		} else if (message instanceof OrderList) {
			listener.handleOrderList((OrderList) message, clientID);
		} else if (message instanceof ListCancelRequest) {
			listener.handleListCancelRequest((ListCancelRequest) message, clientID);
		} else if (message instanceof RejectMessage) {
			listener.handleReject((RejectMessage) message, clientID);
		}
	}

	private Ticket outboundTicket(String ticketID, String method) {
		Ticket ticket = ZConnection.getTicketStore().get(ticketID);
		if (ticket == null) {
			Log.warning(CLASS_NAME, method, "No outbound ticket " + ticketID);
		}
		return ticket;
	}

	private Ticket inboundTicket(String ticketID, String method) {
		Ticket ticket = Inbox.getInstance().getInboundTicket(ticketID);
		if (ticket == null) {
			Log.warning(CLASS_NAME, method, "No inbound ticket " + ticketID);
		}
		return ticket;
	}

	/**
	 * Binds a replace sent on an outbound ticket. The edits, if any, raise the basket symbol's
	 * quantity so that the replace fits; the wave then takes what the symbol has not yet sent.
	 * Returns the wave symbol whose total the replace raised, or null.
	 */
	public WaveSymbolStatus bindOutboundOrderReplace(Ticket ticket, OrderReplace replace, EditBSS[] editBSS) {
		Basket basket = ticket.getBasket();
		if (editBSS != null && basket != null) {
			BasketSymbolStatus[] symbols = basket.getSymbols(new String[]{ticket.getSymbol()}).toArray(new BasketSymbolStatus[0]);
			basket.edit(editBSS, new BasketEvent(basket, symbols, editBSS));
		}
		Wave wave = ticket.getWave();
		WaveSymbolStatus wss = wave == null ? null : wave.getSymbol(ticket.getSymbol());
		double increase = replace.getOrderQuantity() - ticket.getOrderQuantity();
		boolean raised = wss != null && Quant.greater(increase, wss.getOpenQuantity());
		if (raised) {
			wss.setTotalQuantity(wss.getTotalQuantity() + increase - wss.getOpenQuantity());
		}
		ticket.addOrderReplace(replace);
		return raised ? wss : null;
	}
}
