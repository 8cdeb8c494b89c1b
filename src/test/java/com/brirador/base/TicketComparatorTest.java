package com.brirador.base;

import static org.junit.Assert.assertEquals;

import com.brirador.message.ZOrder;

import java.util.Arrays;

import org.junit.Test;

public class TicketComparatorTest {

	private static Ticket ticket(String id, String side, String symbol) {
		ZOrder order = new ZOrder("35=D\u000155=" + symbol + "\u000154=" + side + "\u000138=100\u0001", "\u0001");
		order.TicketID = id;
		return new Ticket(order, true);
	}

	@Test
	public void sellsGoBeforeBuysThenBySymbolThenByTicket() {
		Ticket[] tickets = {ticket("T5", "1", "IBM"), ticket("T4", "2", "MSFT"), ticket("T3", "5", "IBM"),
				ticket("T2", "3", "AAPL"), ticket("T1", "2", "IBM")};

		Arrays.sort(tickets, new TicketComparator());

		StringBuilder order = new StringBuilder();
		for (Ticket ticket : tickets) {
			order.append(ticket.getID()).append(' ');
		}
		assertEquals("T1 T3 T4 T2 T5 ", order.toString());
	}
}
