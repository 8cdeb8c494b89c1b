package com.brirador.base;

import com.brirador.message.ZOrder;

import java.util.Comparator;

/**
 * The default order in which a wave's tickets are routed: sell orders before buy orders, then by
 * symbol, then by ticket ID.
 */
public class TicketComparator implements Comparator<Ticket> {

	public int compare(Ticket a, Ticket b) {
		boolean buyA = ZOrder.isBuy(a.getSide());
		boolean buyB = ZOrder.isBuy(b.getSide());
		if (buyA != buyB) {
			return buyA ? 1 : -1;
		}
		int bySymbol = compare(a.getSymbol(), b.getSymbol());
		return bySymbol != 0 ? bySymbol : compare(a.getID(), b.getID());
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}
}
