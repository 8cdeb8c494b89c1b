package com.aldavio.base;

import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.Ticket;
import com.brirador.utils.Inbox;

import java.util.Map;

/**
 * Helpers of the basket server's basket processing.
 */
public final class BasketProcessUtilities {

	private BasketProcessUtilities() {
	}

	/**
	 * A new basket symbol of the basket type (1 tradeable, 2 index) from an edit that adds it:
	 * its symbol, quantity, strike price, user group and user-defined fields, and the inbound
	 * tickets it is made for.
	 */
	public static BasketSymbolStatus createBasketSymbolStatus(EditBSS edit, int basketType) {
		Object quantity = edit.get(EditBSS.QUANTITY);
		Object strikePrice = edit.get(EditBSS.STRIKE_PRICE);
		BasketSymbolStatus bss = BasketSymbolStatus.createBasketSymbolStatus((String) edit.get(EditBSS.SYMBOL),
				quantity == null ? 0 : ((Number) quantity).doubleValue(), strikePrice == null ? 0 : ((Number) strikePrice).doubleValue(), basketType);
		bss.setUserGroup((String) edit.get(EditBSS.USER_GROUP));
		Map<String, String> udf = edit.getUDF();
		if (udf != null) {
			bss.setUDF(udf);
		}
		String[] ticketIDs = (String[]) edit.get(EditBSS.TICKETS);
		if (ticketIDs != null) {
			for (String ticketID : ticketIDs) {
				Ticket ticket = Inbox.getInstance().getInboundTicket(ticketID);
				if (ticket != null) {
					bss.getInboundTickets().add(ticket);
				}
			}
		}
		return bss;
	}
}
