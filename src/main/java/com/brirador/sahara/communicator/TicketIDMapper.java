package com.brirador.sahara.communicator;

import com.brirador.base.Ticket;
import com.brirador.message.TicketMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The ticket of each ClOrdID, for orders and requests received (inbound) and sent (outbound), so
 * that a report naming a ClOrdID finds its ticket.
 */
public final class TicketIDMapper {

	private static final TicketIDMapper SINGLETON = new TicketIDMapper();

	private final Map<String, String> inbound = new HashMap<String, String>();
	private final Map<String, String> outbound = new HashMap<String, String>();

	private TicketIDMapper() {
	}

	public static TicketIDMapper getInstance() {
		return SINGLETON;
	}

	public synchronized void addInboundOrderTicketID(Ticket ticket) {
		inbound.put(ticket.getOrder().getClOrdID(), ticket.getID());
	}

	public synchronized void addInboundOrderTicketID(TicketMessage message) {
		inbound.put(message.getClOrdID(), message.getTicketID());
	}

	public synchronized void addOutboundOrderTicketID(Ticket ticket) {
		outbound.put(ticket.getOrder().getClOrdID(), ticket.getID());
	}

	public synchronized void addOutboundOrderTicketID(TicketMessage message) {
		outbound.put(message.getClOrdID(), message.getTicketID());
	}

	/** The ticket ID of an order or request received with the ClOrdID, or null. */
	public synchronized String getInboundOrderTicketID(String clOrdID) {
		return inbound.get(clOrdID);
	}

	/** The ticket ID of an order or request sent with the ClOrdID, or null. */
	public synchronized String getOutboundOrderTicketID(String clOrdID) {
		return outbound.get(clOrdID);
	}
}
