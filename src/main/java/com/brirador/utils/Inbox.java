package com.brirador.utils;

import com.brirador.base.Ticket;
import com.brirador.message.CancelReject;
import com.brirador.message.Execution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inbound tickets: orders counterparties sent. A ticket is staged in the inbox until it is
 * worked, that is made part of a basket or given outbound orders ({@link #basketCreated}); it
 * stays known as an inbound ticket until it is deleted.
 */
public final class Inbox {

	private static final Inbox SINGLETON = new Inbox();

	private final Map<String, Ticket> inboundTickets = new LinkedHashMap<String, Ticket>();
	private final Map<String, Ticket> staged = new LinkedHashMap<String, Ticket>();

	private Inbox() {
	}

	public static Inbox getInstance() {
		return SINGLETON;
	}

	/** A new inbound ticket, staged. */
	public synchronized void handleTicket(Ticket ticket) {
		inboundTickets.put(ticket.getID(), ticket);
		staged.put(ticket.getID(), ticket);
	}

	/** The inbound ticket of the ID, staged or worked. */
	public synchronized Ticket getInboundTicket(String ticketID) {
		return inboundTickets.get(ticketID);
	}

	/** The staged ticket of the ID. */
	public synchronized Ticket get(String ticketID) {
		return staged.get(ticketID);
	}

	public synchronized boolean containsTicket(String ticketID) {
		return staged.containsKey(ticketID);
	}

	/** The staged tickets. */
	public synchronized Ticket[] getTickets() {
		return staged.values().toArray(new Ticket[staged.size()]);
	}

	/** The tickets were worked: they leave the inbox but stay inbound tickets. */
	public synchronized void basketCreated(String[] ticketIDs) {
		for (String ticketID : ticketIDs) {
			staged.remove(ticketID);
		}
	}

	/**
	 * Deletes tickets from the inbox; with forget they are no longer inbound tickets at all.
	 */
	public synchronized void deleteOrders(String[] ticketIDs, boolean forget) {
		for (String ticketID : ticketIDs) {
			staged.remove(ticketID);
			if (forget) {
				inboundTickets.remove(ticketID);
			}
		}
	}

	/** Applies an execution sent on an inbound ticket. */
	public void handleExecution(Execution execution) {
		Ticket ticket = getInboundTicket(execution.getTicketID());
		if (ticket == null) {
			Log.warning("Inbox", "handleExecution", "No inbound ticket " + execution.getTicketID() + " for ExecID " + execution.ExecID);
		} else {
			ticket.addExecution(execution);
		}
	}

	/** Applies a cancel reject sent on an inbound ticket. */
	public void handleCancelReject(CancelReject reject) {
		Ticket ticket = getInboundTicket(reject.getTicketID());
		if (ticket == null) {
			Log.warning("Inbox", "handleCancelReject", "No inbound ticket " + reject.getTicketID());
		} else {
			ticket.addCancelReject(reject);
		}
	}
}
