package com.brirador.utils;

import com.brirador.base.Ticket;
import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.Message;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tickets by ID. Message listeners hear of the executions and cancel rejects bound to the
 * tickets. Callers synchronize on the collection to walk it.
 */
public class TicketCollection extends FilterableMap<String, Ticket> {

	private static final long serialVersionUID = 1L;

	private final transient List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

	public synchronized void add(Ticket ticket) {
		put(ticket.getID(), ticket);
	}

	public synchronized void add(Collection tickets) {
		for (Object ticket : tickets) {
			add((Ticket) ticket);
		}
	}

	public void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}

	/** Tells the message listeners that the message was bound to the ticket. */
	public void fireMessageBound(Ticket ticket, Message message) {
		for (MessageListener listener : messageListeners) {
			try {
				if (message instanceof Execution) {
					listener.handleExecution((Execution) message);
				} else if (message instanceof CancelReject) {
					listener.handleOrderCancelReject((CancelReject) message);
				}
			} catch (RuntimeException e) {
				Log.error("TicketCollection", "fireMessageBound", "Listener failed for ticket " + ticket.getID(), e);
			}
		}
	}

	/** The tickets linked to tickets on the other side (see Ticket.getCounterpartyTicketIDs). */
	public synchronized TicketCollection getCounterparty() {
		TicketCollection counterparty = new TicketCollection();
		for (Ticket ticket : values()) {
			if (ticket.getCounterpartyTicketIDs().length > 0) {
				counterparty.add(ticket);
			}
		}
		return counterparty;
	}
}
