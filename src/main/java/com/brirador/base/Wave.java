package com.brirador.base;

import com.brirador.message.ZOrder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A part of a basket sent to the market as orders: for each symbol the quantity the wave takes
 * from the basket, and the tickets of the orders sent for it.
 * The basket is not sent with the wave; {@link Basket#addWave(Wave)} links it again.
 */
public class Wave implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String basketID;
	private final String basketType;
	private transient Basket basket;
	private final Vector<Ticket> tickets = new Vector<Ticket>();
	private final Map<String, WaveSymbolStatus> symbols = new LinkedHashMap<String, WaveSymbolStatus>();
	private boolean sendAsOrderList;
	private boolean executed;

	public Wave(String id, String basketID, String basketType) {
		this.id = id;
		this.basketID = basketID;
		this.basketType = basketType;
	}

	public String getID() {
		return id;
	}

	public String getBasketID() {
		return basketID;
	}

	/** The type of the wave's basket: "1" regular, "2" index. */
	public String getBasketType() {
		return basketType;
	}

	public Basket getBasket() {
		return basket;
	}

	void setBasket(Basket basket) {
		this.basket = basket;
	}

	public boolean isSendAsOrderList() {
		return sendAsOrderList;
	}

	public void setSendAsOrderList(boolean sendAsOrderList) {
		this.sendAsOrderList = sendAsOrderList;
	}

	/** True once the wave's orders were sent. */
	public boolean isExecuted() {
		return executed;
	}

	void setExecuted() {
		executed = true;
	}

	/** A copy of the wave's tickets, as they are now. */
	public Vector<Ticket> getTickets() {
		return new Vector<Ticket>(tickets);
	}

	/** The tickets, the wave's children. */
	public Vector<Ticket> getChildren() {
		return getTickets();
	}

	public Ticket getTicket(String ticketID) {
		synchronized (tickets) {
			for (Ticket ticket : tickets) {
				if (ticket.getID().equals(ticketID)) {
					return ticket;
				}
			}
		}
		return null;
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
		ticket.setParent(this);
	}

	public void removeTicket(Ticket ticket) {
		tickets.remove(ticket);
	}

	public synchronized WaveSymbolStatus getSymbol(String symbol) {
		return symbols.get(symbol);
	}

	public synchronized boolean containsSymbol(String symbol) {
		return symbols.containsKey(symbol);
	}

	public synchronized void addSymbol(WaveSymbolStatus wss) {
		wss.setWave(this);
		symbols.put(wss.getSymbol(), wss);
	}

	public synchronized Vector<WaveSymbolStatus> getStatusSymbols() {
		return new Vector<WaveSymbolStatus>(symbols.values());
	}

	/**
	 * Checks that each order's symbol is in the wave and that the orders of a symbol do not ask
	 * for more than the symbol's quantity not yet sent.
	 */
	public synchronized void validateOrdersToExecute(ZOrder[] orders) throws Exception {
		Map<String, Double> quantities = new HashMap<String, Double>();
		for (ZOrder order : orders) {
			String symbol = order.getSymbolWithSuffix();
			WaveSymbolStatus wss = symbols.get(symbol);
			if (wss == null) {
				throw new Exception("Symbol " + symbol + " is not in wave " + id + " of basket " + basketID);
			}
			Double before = quantities.get(symbol);
			double quantity = (before == null ? 0 : before) + order.getOrderQuantity();
			if (Quant.greater(quantity, wss.getOpenQuantity())) {
				throw new Exception("Orders for " + Quant.getDisplayQuantity(quantity) + " " + symbol + " exceed the "
						+ Quant.getDisplayQuantity(wss.getOpenQuantity()) + " open in wave " + id + " of basket " + basketID);
			}
			quantities.put(symbol, quantity);
		}
	}

	/** Applies the event's symbol edits: new totals, and new symbols added. */
	public synchronized void editedWSS(BasketEvent event) {
		for (EditWSS edit : event.getEditWSS()) {
			WaveSymbolStatus wss = symbols.get(edit.getSymbol());
			if (wss == null) {
				wss = new WaveSymbolStatus(edit.getSymbol(), edit.getQuantity());
				wss.setWave(this);
				symbols.put(edit.getSymbol(), wss);
			} else {
				wss.setTotalQuantity(edit.getQuantity());
			}
		}
	}

	public void editedWave(EditWave edit) {
		if (edit.containsKey(EditWave.SEND_AS_ORDER_LIST)) {
			sendAsOrderList = (Boolean) edit.get(EditWave.SEND_AS_ORDER_LIST);
		}
	}

	/**
	 * Gives the quantity of each symbol not sent as orders back to the basket: the total of each
	 * symbol becomes its committed quantity.
	 */
	public synchronized void uncommitWave() {
		for (WaveSymbolStatus wss : symbols.values()) {
			wss.setTotalQuantity(wss.getCommitedQuantity());
		}
	}
}
