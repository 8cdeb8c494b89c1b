package com.brirador.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One symbol of a basket: its total quantity, the part not yet given to waves, what was filled,
 * and the inbound tickets (orders received) the symbol was made from. Its customer, account and
 * strategy name the position it trades.
 * The basket is not sent with the symbol; {@link #setBaskets(Basket)} links it again.
 */
public class BasketSymbolStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String symbol;
	private double totalQuantity;
	private double strikePrice;
	/** The type of the basket: 1 regular, 2 index. */
	private final int type;
	private String userGroup;
	private String basketID;
	private String customer;
	private String account;
	private String strategy;
	private String side;
	private boolean autoIncreaseShares;
	private double executedQuantity;
	private final Map<String, String> udf = new HashMap<String, String>();
	private final List<Ticket> inboundTickets = Collections.synchronizedList(new ArrayList<Ticket>());
	private transient Basket basket;

	private BasketSymbolStatus(String symbol, double totalQuantity, double strikePrice, int type) {
		this.symbol = symbol;
		this.totalQuantity = totalQuantity;
		this.strikePrice = strikePrice;
		this.type = type;
	}

	public static BasketSymbolStatus createBasketSymbolStatus(String symbol, double totalQuantity, double strikePrice, int type) {
		return new BasketSymbolStatus(symbol, totalQuantity, strikePrice, type);
	}

	public String getSymbol() {
		return symbol;
	}

	void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getTotalQuantity() {
		return totalQuantity;
	}

	void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	/** The total quantity in whole shares. */
	public int getTotalShares() {
		return (int) totalQuantity;
	}

	public double getStrikePrice() {
		return strikePrice;
	}

	void setStrikePrice(double strikePrice) {
		this.strikePrice = strikePrice;
	}

	/**
	 * The quantity not yet given to any wave of the basket: the total less the totals of the
	 * symbol in the basket's waves.
	 */
	public double getOpenQuantity() {
		double open = totalQuantity;
		Basket b = basket;
		if (b != null) {
			for (Wave wave : b.getWaves()) {
				WaveSymbolStatus wss = wave.getSymbol(symbol);
				if (wss != null) {
					open -= wss.getTotalQuantity();
				}
			}
		}
		return open;
	}

	public double getExecutedQuantity() {
		return executedQuantity;
	}

	void executed(double quantity) {
		executedQuantity += quantity;
	}

	/**
	 * True if a replace that asks for more than the basket has left may raise the symbol's total
	 * quantity.
	 */
	public boolean isAutoIncreaseShares() {
		return autoIncreaseShares;
	}

	public void setAutoIncreaseShares(boolean autoIncreaseShares) {
		this.autoIncreaseShares = autoIncreaseShares;
	}

	public String getUDF(String name) {
		return udf.get(name);
	}

	/** A copy of the user-defined fields. */
	public Map<String, String> getAllUDFs() {
		return new HashMap<String, String>(udf);
	}

	public void setUDF(Map<String, String> values) {
		udf.putAll(values);
	}

	public String getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}

	public String getBasketID() {
		return basketID;
	}

	public void setBasketID(String basketID) {
		this.basketID = basketID;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	/** The side of the symbol; the basket's side if the symbol has none of its own. */
	public String getSide() {
		if (side == null && basket != null) {
			return basket.getSide();
		}
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public void setBaskets(Basket basket) {
		this.basket = basket;
	}

	/** The inbound tickets of the symbol; callers synchronize on the list to walk it. */
	public List<Ticket> getInboundTickets() {
		return inboundTickets;
	}

	/** Replaces the inbound tickets with a copy of the given ones. */
	public void setInboundTickets(List<Ticket> tickets) {
		synchronized (inboundTickets) {
			inboundTickets.clear();
			inboundTickets.addAll(tickets);
		}
	}
}
