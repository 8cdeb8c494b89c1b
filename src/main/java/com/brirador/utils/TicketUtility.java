package com.brirador.utils;

import com.brirador.base.Quant;
import com.brirador.base.Ticket;
import com.brirador.message.ZOrder;

import java.util.List;

/**
 * Checks on inbound tickets before they are worked or archived.
 */
public final class TicketUtility {

	private TicketUtility() {
	}

	/**
	 * Orders to be sent on an inbound ticket must be for its symbol, and together no more than
	 * the ticket has left; the ticket must still be open.
	 */
	public static void validateInboundTicketToExecute(Ticket inbound, List orders) throws Exception {
		if (!inbound.isOpenOrder()) {
			throw new Exception("Inbound ticket " + inbound.getID() + " is not open.");
		}
		double quantity = 0;
		for (Object message : orders) {
			ZOrder order = (ZOrder) message;
			if (!inbound.getSymbol().equals(order.getSymbolWithSuffix())) {
				throw new Exception("Order " + order.getClOrdID() + " for " + order.getSymbolWithSuffix()
						+ " does not match the symbol " + inbound.getSymbol() + " of inbound ticket " + inbound.getID() + ".");
			}
			quantity += order.getOrderQuantity();
		}
		if (Quant.greater(quantity, inbound.getLeavesQuantity())) {
			throw new Exception("Orders for " + Quant.getDisplayQuantity(quantity) + " exceed the "
					+ Quant.getDisplayQuantity(inbound.getLeavesQuantity()) + " left on inbound ticket " + inbound.getID() + ".");
		}
	}

	/** Only known inbound tickets that are no longer open may be archived. */
	public static void validateInboundTicketToArchive(List ticketIDs) throws Exception {
		for (Object ticketID : ticketIDs) {
			Ticket ticket = Inbox.getInstance().getInboundTicket((String) ticketID);
			if (ticket == null) {
				throw new Exception("Inbound ticket " + ticketID + " does not exist.");
			}
			if (ticket.isOpenOrder()) {
				throw new Exception("Inbound ticket " + ticketID + " is still open and cannot be archived.");
			}
		}
	}

	/** Archived inbound tickets are no longer inbound tickets. */
	public static void removeArchivedInboundTickets(List ticketIDs) {
		Inbox.getInstance().deleteOrders((String[]) ticketIDs.toArray(new String[ticketIDs.size()]), true);
	}
}
