package com.brirador.base;

import com.aldavio.exception.BasketError;
import com.brirador.basketserver.IClientSideProtocolDriver;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Inbox;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A basket: the symbols a customer's account trades with one strategy and side, each with its
 * quantity, the waves that send parts of it to the market as orders, and the accounts its
 * fills are allocated to. Type "1" is a regular basket, whose waves may take no more than a
 * symbol has open; type "2" is an index basket.
 */
public class Basket implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String side;
	private String customerName;
	private String accountNO;
	private String strategy;
	private String userID;
	private String compID;
	private String subID;
	private String basketType;
	private final Map<String, BasketSymbolStatus> symbols = new LinkedHashMap<String, BasketSymbolStatus>();
	private final Map<String, Wave> waves = new LinkedHashMap<String, Wave>();
	private final List<AllocationAccount> allocationAccounts = new ArrayList<AllocationAccount>();
	private int lastWaveNumber;

	public Basket() {
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public boolean isBuySide() {
		return ZOrder.isBuy(side);
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getAccountNO() {
		return accountNO;
	}

	public void setAccountNO(String accountNO) {
		this.accountNO = accountNO;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getCompID() {
		return compID;
	}

	public void setCompID(String compID) {
		this.compID = compID;
	}

	public String getSubID() {
		return subID;
	}

	public void setSubID(String subID) {
		this.subID = subID;
	}

	/** "1" regular, "2" index. */
	public String getBasketType() {
		return basketType;
	}

	public void setBasketType(String basketType) {
		this.basketType = basketType;
	}

	public boolean isIndex() {
		return "2".equals(basketType);
	}

	public synchronized List<AllocationAccount> getAllocationAccounts() {
		return allocationAccounts;
	}

	/* ---------------- symbols ---------------- */

	/**
	 * Adds a symbol; with link, the symbol is made this basket's (its basket and basket ID).
	 */
	public synchronized void addSymbol(BasketSymbolStatus bss, boolean link) {
		symbols.put(bss.getSymbol(), bss);
		if (link) {
			bss.setBasketID(id);
			bss.setBaskets(this);
		}
	}

	public synchronized void addSymbols(BasketSymbolStatus[] bss, boolean link) {
		for (BasketSymbolStatus symbol : bss) {
			addSymbol(symbol, link);
		}
	}

	/**
	 * Removes symbols; with unlink, the removed symbols no longer name this basket as theirs.
	 */
	public synchronized void removeSymbols(String[] symbolNames, boolean unlink) {
		for (String symbol : symbolNames) {
			BasketSymbolStatus bss = symbols.remove(symbol);
			if (bss != null && unlink) {
				bss.setBaskets(null);
			}
		}
	}

	public synchronized BasketSymbolStatus getSymbol(String symbol) {
		return symbols.get(symbol);
	}

	public synchronized boolean containsSymbol(String symbol) {
		return symbols.containsKey(symbol);
	}

	/** True if the basket has this one symbol and no other, on the given side. */
	public synchronized boolean containsSingleSymbol(String symbol, String side) {
		return symbols.size() == 1 && symbols.containsKey(symbol) && side != null && side.equals(this.side);
	}

	/** The basket's symbols among the given names. */
	public synchronized List<BasketSymbolStatus> getSymbols(String[] symbolNames) {
		List<BasketSymbolStatus> list = new ArrayList<BasketSymbolStatus>();
		for (String symbol : symbolNames) {
			BasketSymbolStatus bss = symbols.get(symbol);
			if (bss != null) {
				list.add(bss);
			}
		}
		return list;
	}

	public synchronized Vector<BasketSymbolStatus> getStatusSymbols() {
		return new Vector<BasketSymbolStatus>(symbols.values());
	}

	public synchronized String[] getAllSymbolNames() {
		return symbols.keySet().toArray(new String[symbols.size()]);
	}

	/** The inbound tickets of all symbols. */
	public synchronized Ticket[] getInboundTickets() {
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (BasketSymbolStatus bss : symbols.values()) {
			synchronized (bss.getInboundTickets()) {
				tickets.addAll(bss.getInboundTickets());
			}
		}
		return tickets.toArray(new Ticket[tickets.size()]);
	}

	/**
	 * Makes the tickets the symbols name the basket's inbound tickets: a ticket still staged in
	 * the inbox is taken from there, and each ticket and its order are linked to this basket.
	 */
	public synchronized void createInboundTickets() {
		Inbox inbox = Inbox.getInstance();
		for (BasketSymbolStatus bss : symbols.values()) {
			List<Ticket> tickets = new ArrayList<Ticket>();
			synchronized (bss.getInboundTickets()) {
				for (Ticket ticket : bss.getInboundTickets()) {
					Ticket staged = inbox.get(ticket.getID());
					Ticket inbound = staged == null ? ticket : staged;
					inbound.setParent(this);
					inbound.getOrder().setBasketID(id);
					tickets.add(inbound);
				}
			}
			bss.setInboundTickets(tickets);
		}
	}

	/* ---------------- checks ---------------- */

	/** Checks the basket as a whole: its ID, its side and each of its symbols. */
	public void validate() throws Exception {
		if (id == null || id.trim().length() == 0) {
			throw new BasketException(BasketError.basket_name_is_a_required_field, new Object[0]);
		}
		if (side == null || side.trim().length() == 0) {
			throw new BasketException(BasketError.invalid_parameter_side_error, new Object[]{side, id});
		}
		validateBSS(getStatusSymbols().toArray(new BasketSymbolStatus[0]), false);
	}

	/**
	 * Checks symbols: each must have a name and a quantity above 0, and no name may come twice.
	 * With newSymbols, no symbol may be in the basket already.
	 */
	public void validateBSS(BasketSymbolStatus[] bss, boolean newSymbols) throws Exception {
		Set<String> names = new HashSet<String>();
		for (BasketSymbolStatus symbol : bss) {
			String name = symbol.getSymbol();
			if (name == null || name.trim().length() == 0) {
				throw new BasketException(BasketError.invalid_symbol_error, new Object[0]);
			}
			if (!Quant.greater(symbol.getTotalQuantity(), 0)) {
				throw new BasketException(BasketError.invalid_order_qty_for_symbol_error,
						new Object[]{symbol.getTotalQuantity(), name, id});
			}
			if (!names.add(name) || (newSymbols && containsSymbol(name))) {
				throw new Exception("Symbol " + name + " is more than once in basket " + id);
			}
		}
	}

	/**
	 * Checks edits of existing symbols: the symbol must be in the basket, a new quantity must be
	 * above 0 and no less than the waves have taken, and a new name must be free.
	 */
	public void validate(EditBSS[] edits) throws Exception {
		for (EditBSS edit : edits) {
			String name = (String) edit.get(EditBSS.SYMBOL);
			BasketSymbolStatus bss = getSymbol(name);
			if (bss == null) {
				throw new BasketException(BasketError.invalid_symbol_error, new Object[]{name});
			}
			Double quantity = (Double) edit.get(EditBSS.QUANTITY);
			if (quantity != null) {
				if (!Quant.greater(quantity, 0)) {
					throw new BasketException(BasketError.invalid_order_qty_for_symbol_error, new Object[]{quantity, name, id});
				}
				double taken = bss.getTotalQuantity() - bss.getOpenQuantity();
				if (Quant.less(quantity, taken)) {
					throw new BasketException(BasketError.openShares_less_than_shares_to_be_executed_error,
							new Object[]{quantity - taken, taken, name, id});
				}
			}
			if (edit.isSymbolEdited() && containsSymbol(edit.getNewSymbol())) {
				throw new Exception("Symbol " + edit.getNewSymbol() + " is already in basket " + id);
			}
		}
	}

	/* ---------------- edits ---------------- */

	/** Applies a new customer, account or strategy to the basket and to all its symbols. */
	public synchronized void edit(EditBasket edit, BasketEvent event) {
		String newCustomer = (String) edit.get(EditBasket.CUSTOMER);
		String newAccount = (String) edit.get(EditBasket.ACCOUNT);
		String newStrategy = (String) edit.get(EditBasket.STRATEGY);
		if (newCustomer != null) {
			customerName = newCustomer;
		}
		if (newAccount != null) {
			accountNO = newAccount;
		}
		if (newStrategy != null) {
			strategy = newStrategy;
		}
		for (BasketSymbolStatus bss : symbols.values()) {
			bss.setCustomer(customerName);
			bss.setAccount(accountNO);
			bss.setStrategy(strategy);
		}
	}

	/**
	 * Applies symbol edits; the event holds the symbols edited, in the order of the edits. An
	 * edit may set the quantity, strike price, user group and user-defined fields, add or remove
	 * inbound tickets, and rename the symbol.
	 */
	public synchronized void edit(EditBSS[] edits, BasketEvent event) {
		BasketSymbolStatus[] edited = event.getSymbols();
		for (int i = 0; i < edits.length; i++) {
			EditBSS edit = edits[i];
			BasketSymbolStatus bss = edited[i];
			if (edit.containsKey(EditBSS.QUANTITY)) {
				bss.setTotalQuantity((Double) edit.get(EditBSS.QUANTITY));
			}
			if (edit.containsKey(EditBSS.STRIKE_PRICE)) {
				bss.setStrikePrice((Double) edit.get(EditBSS.STRIKE_PRICE));
			}
			if (edit.containsKey(EditBSS.USER_GROUP)) {
				bss.setUserGroup((String) edit.get(EditBSS.USER_GROUP));
			}
			if (edit.getUDF() != null) {
				bss.setUDF(edit.getUDF());
			}
			if (edit.containsKey(EditBSS.TICKETS)) {
				editInboundTickets(bss, (String[]) edit.get(EditBSS.TICKETS), edit.getEditAction());
			}
			if (edit.isSymbolEdited()) {
				symbols.remove(bss.getSymbol());
				bss.setSymbol(edit.getNewSymbol());
				symbols.put(bss.getSymbol(), bss);
			}
		}
	}

	private void editInboundTickets(BasketSymbolStatus bss, String[] ticketIDs, EditBSS.Action action) {
		List<Ticket> tickets = bss.getInboundTickets();
		synchronized (tickets) {
			for (String ticketID : ticketIDs) {
				if (action == EditBSS.Action.REMOVE_ORDER) {
					for (int i = tickets.size() - 1; i >= 0; i--) {
						if (tickets.get(i).getID().equals(ticketID)) {
							tickets.remove(i);
						}
					}
				} else {
					Ticket ticket = Inbox.getInstance().getInboundTicket(ticketID);
					if (ticket != null && !tickets.contains(ticket)) {
						ticket.setParent(this);
						ticket.getOrder().setBasketID(id);
						tickets.add(ticket);
					}
				}
			}
		}
	}

	/* ---------------- waves ---------------- */

	public synchronized Wave getWave(String waveID) {
		return waves.get(waveID);
	}

	public synchronized List<Wave> getWaves() {
		return new ArrayList<Wave>(waves.values());
	}

	/** Adds the wave and links it and its tickets to this basket. */
	public synchronized void addWave(Wave wave) {
		waves.put(wave.getID(), wave);
		wave.setBasket(this);
		for (Ticket ticket : wave.getTickets()) {
			ticket.setParent(wave);
		}
	}

	/** A wave ID the basket does not use yet: "1", "2", ... */
	public synchronized String getNewWaveID() {
		String waveID;
		do {
			waveID = Integer.toString(++lastWaveNumber);
		} while (waves.containsKey(waveID));
		return waveID;
	}

	/**
	 * A wave of this basket made of the bean's orders (ZOrders): one ticket per order, and for
	 * each symbol a total of the quantities of its orders. The wave is not added to the basket,
	 * and nothing of it is committed yet.
	 */
	public synchronized Wave createWave(String waveID, MessageBean bean) {
		Wave wave = new Wave(waveID, id, basketType);
		wave.setBasket(this);
		for (Object message : bean.getMessages()) {
			ZOrder order = (ZOrder) message;
			Ticket ticket = new Ticket(order, wave);
			wave.addTicket(ticket);
			WaveSymbolStatus wss = wave.getSymbol(ticket.getSymbol());
			if (wss == null) {
				wss = new WaveSymbolStatus(ticket.getSymbol(), 0);
				wave.addSymbol(wss);
			}
			wss.setTotalQuantity(wss.getTotalQuantity() + ticket.getOrderQuantity());
			wss.setLimitPrice(order.getPrice());
			wss.setOrderType(order.getOrdType());
			wss.setSentAsk(order.AskPx);
			wss.setSentBid(order.BidPx);
			wss.setSentAskSize(order.AskSize);
			wss.setSentBidSize(order.BidSize);
		}
		wave.setSendAsOrderList(bean.isSendAsOrderList());
		return wave;
	}

	/**
	 * Has an order executed through the basket server this client is connected to: the order
	 * goes, as a wave, into a new basket of its own (named "STB-", the customer, "." and its
	 * ClOrdID) for the customer, account and strategy.
	 */
	public static void executeOrder(ZOrder order, String customer, String account, String strategy) throws Exception {
		IClientSideProtocolDriver connection = ZConnection.getInstance().getClientSideConnection();
		BasketData data = new BasketData("STB-" + customer + "." + order.getClOrdID(), order.getSide(), customer, account, strategy, "1");
		data.getSymbols().add(BasketSymbolStatus.createBasketSymbolStatus(order.getSymbolWithSuffix(), order.getOrderQuantity(), order.getPrice(), 1));
		List<ZOrder> orders = new ArrayList<ZOrder>();
		orders.add(order);
		try {
			Basket basket = connection.createBasket(data);
			connection.sendOutboundMessages(new MessageBean(basket.getID(), basket.getNewWaveID(), (short) 1, orders, 1, 1));
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	/** Marks the wave as sent, once all of it succeeded. */
	public void fireExecuted(Wave wave) {
		wave.setExecuted();
	}

	/** All tickets of all waves. */
	public synchronized List<Ticket> getTickets() {
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (Wave wave : waves.values()) {
			tickets.addAll(wave.getTickets());
		}
		return tickets;
	}

	/** Links the symbols, waves and tickets to the basket again after it was sent. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (BasketSymbolStatus bss : symbols.values()) {
			bss.setBaskets(this);
			for (Ticket ticket : bss.getInboundTickets()) {
				ticket.setParent(this);
			}
		}
		for (Wave wave : waves.values()) {
			wave.setBasket(this);
			for (Ticket ticket : wave.getTickets()) {
				ticket.setParent(wave);
			}
		}
	}
}
