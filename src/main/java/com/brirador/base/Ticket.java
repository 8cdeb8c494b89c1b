package com.brirador.base;

import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.ZOrder;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.zclasses.ClorderID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One order and what happened to it: its fills, its pending cancel or replace, and the other
 * messages bound to it. An outbound ticket is an order the system sends (usually in a wave of a
 * basket); an inbound ticket is an order a counterparty sent to the system.
 * <p>
 * Fills of an outbound ticket also count on its wave's and its basket's symbol.
 * The wave and basket a ticket belongs to are not sent with it; {@link #setParent(Wave)} links
 * them again where the ticket arrives.
 */
public class Ticket implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ZOrder order;
	private final boolean outbound;
	private transient Wave wave;
	private transient Basket basket;
	private String lastSendingTime;

	private boolean pendingAck = true;
	private boolean cancelRequested;
	private boolean replaceRequested;
	private OrderReplace pendingReplace;
	/** OrdStatus of the last report; null while the order has none. */
	private String ordStatus;
	private double cumQuantity;
	private double avgPx;
	private final Map<String, FillInfo> fills = new LinkedHashMap<String, FillInfo>();
	private final List<String> counterpartyTicketIDs = new ArrayList<String>();
	private final List<Message> messages = new ArrayList<Message>();

	public Ticket(ZOrder order, boolean outbound) {
		this.order = order;
		this.outbound = outbound;
		messages.add(order);
	}

	/**
	 * An outbound ticket of the wave; the order is stamped with the wave and its basket.
	 */
	public Ticket(ZOrder order, Wave wave) {
		this(order, true);
		setParent(wave);
		setWaveID(wave.getID());
		order.setBasketID(wave.getBasketID());
	}

	public String getID() {
		return order.TicketID;
	}

	public ZOrder getOrder() {
		return order;
	}

	/** The symbol with its suffix, as baskets and waves know it. */
	public String getSymbol() {
		return order.getSymbolWithSuffix();
	}

	public String getSide() {
		return order.getSide();
	}

	public String getSenderCompID() {
		return order.SenderCompID;
	}

	public String getSenderSubID() {
		return order.SenderSubID;
	}

	public double getOrderQuantity() {
		return order.getOrderQuantity();
	}

	public double getOrderPrice() {
		return order.getPrice();
	}

	public String getOrdType() {
		return order.getOrdType();
	}

	public double getCumQuantity() {
		return cumQuantity;
	}

	public double getAvgPx() {
		return avgPx;
	}

	/** The quantity still working: 0 once the order is done. */
	public double getLeavesQuantity() {
		return isOpenOrder() ? Math.max(order.getOrderQuantity() - cumQuantity, 0) : 0;
	}

	/**
	 * False once the order is filled (OrdStatus 2), done for day (3), canceled (4), rejected (8)
	 * or expired (C).
	 */
	public boolean isOpenOrder() {
		return !("2".equals(ordStatus) || "3".equals(ordStatus) || "4".equals(ordStatus)
				|| "8".equals(ordStatus) || "C".equals(ordStatus));
	}

	/** True until the first execution report on the order arrives. */
	public boolean isPendingAck() {
		return pendingAck;
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

	public boolean isReplaceRequested() {
		return replaceRequested;
	}

	public boolean isOverFill(double quantity) {
		return Quant.greater(cumQuantity + quantity, order.getOrderQuantity());
	}

	/** The average price after a further fill of quantity at price. */
	public double getFillAvgPx(double quantity, double price) {
		return average(cumQuantity * avgPx + quantity * price, cumQuantity + quantity);
	}

	public FillInfo getFillInfo(String execID) {
		return fills.get(execID);
	}

	/** The average price after the fill execRefID is canceled. */
	public double getFillCancelAvgPx(String execRefID) {
		FillInfo fill = fills.get(execRefID);
		return average(cumQuantity * avgPx - fill.getQuantity() * fill.getPrice(), cumQuantity - fill.getQuantity());
	}

	/** The average price after the fill execRefID is corrected to quantity at price. */
	public double getFillCorrectAvgPx(String execRefID, double quantity, double price) {
		FillInfo fill = fills.get(execRefID);
		return average(cumQuantity * avgPx - fill.getQuantity() * fill.getPrice() + quantity * price,
				cumQuantity - fill.getQuantity() + quantity);
	}

	private static double average(double value, double quantity) {
		return Quant.equals(quantity, 0) ? 0 : value / quantity;
	}

	public Wave getWave() {
		return wave;
	}

	/** The basket of the ticket: its own for an inbound ticket, its wave's otherwise. */
	public Basket getBasket() {
		if (basket != null) {
			return basket;
		}
		return wave == null ? null : wave.getBasket();
	}

	public void setParent(Wave wave) {
		this.wave = wave;
	}

	public void setParent(Basket basket) {
		this.basket = basket;
	}

	public void setWaveID(String waveID) {
		order.setWaveID(waveID);
	}

	public void setLastSendingTime(String lastSendingTime) {
		this.lastSendingTime = lastSendingTime;
	}

	public void addCounterpartyTicketID(String ticketID) {
		synchronized (counterpartyTicketIDs) {
			counterpartyTicketIDs.add(ticketID);
		}
	}

	/** The tickets on the other side: the outbound orders of an inbound ticket, or the reverse. */
	public String[] getCounterpartyTicketIDs() {
		synchronized (counterpartyTicketIDs) {
			return counterpartyTicketIDs.toArray(new String[counterpartyTicketIDs.size()]);
		}
	}

	/** The messages bound to the ticket, the order first. */
	public synchronized List<Message> getMessages() {
		return new ArrayList<Message>(messages);
	}

	public synchronized void addOrderCancel(OrderCancel cancel) {
		cancelRequested = true;
		messages.add(cancel);
	}

	/** A replace was sent; it takes effect when a report with ExecType 5 (replaced) comes. */
	public synchronized void addOrderReplace(OrderReplace replace) {
		replaceRequested = true;
		pendingReplace = replace;
		messages.add(replace);
	}

	public synchronized void addOrderStatus(OrderStatus status) {
		messages.add(status);
	}

	public synchronized void addDKTrade(DKTrade dkTrade) {
		messages.add(dkTrade);
	}

	/** The pending cancel or replace was rejected; the order stays as it was. */
	public synchronized void addCancelReject(CancelReject reject) {
		cancelRequested = false;
		replaceRequested = false;
		pendingReplace = null;
		messages.add(reject);
	}

	/**
	 * Applies an execution report: a fill (ExecType 1, 2 or F) adds to the filled quantity, a
	 * cancel (ExecTransType 1) or correction (2) of an earlier fill takes it back or changes it,
	 * ExecType 4 ends a pending cancel and 5 puts the pending replace in force. The report's
	 * OrdStatus becomes the ticket's.
	 */
	public synchronized void addExecution(Execution execution) {
		pendingAck = false;
		if (execution.isNew()) {
			String execType = execution.ExecType;
			if ("1".equals(execType) || "2".equals(execType) || "F".equals(execType)) {
				fills.put(execution.ExecID, new FillInfo(execution.getLastQuantity(), execution.LastPx));
				fill(execution.getLastQuantity(), execution.LastPx);
			} else if ("4".equals(execType)) {
				cancelRequested = false;
			} else if ("5".equals(execType)) {
				replaced();
			} else if ("8".equals(execType)) {
				cancelRequested = false;
				replaceRequested = false;
			}
		} else {
			FillInfo fill = fills.get(execution.ExecRefID);
			if (fill != null) {
				fill(-fill.getQuantity(), fill.getPrice());
				if (execution.isCancel()) {
					fills.remove(execution.ExecRefID);
				} else if (execution.isCorrect()) {
					fill.correct(execution.getLastQuantity(), execution.LastPx);
					fill(fill.getQuantity(), fill.getPrice());
				}
			}
		}
		if (execution.OrdStatus != null) {
			ordStatus = execution.OrdStatus;
		}
		messages.add(execution);
	}

	private void fill(double quantity, double price) {
		double value = cumQuantity * avgPx + quantity * price;
		cumQuantity += quantity;
		avgPx = average(value, cumQuantity);
		if (outbound && wave != null) {
			WaveSymbolStatus wss = wave.getSymbol(getSymbol());
			if (wss != null) {
				wss.executed(quantity);
			}
			Basket b = wave.getBasket();
			BasketSymbolStatus bss = b == null ? null : b.getSymbol(getSymbol());
			if (bss != null) {
				bss.executed(quantity);
			}
		}
	}

	private void replaced() {
		replaceRequested = false;
		if (pendingReplace == null) {
			return;
		}
		double change = pendingReplace.getOrderQuantity() - order.getOrderQuantity();
		order.setOrderQty(pendingReplace.getOrderQuantity());
		order.Price = pendingReplace.Price;
		order.StopPx = pendingReplace.StopPx;
		if (pendingReplace.OrdType != null) {
			order.OrdType = pendingReplace.OrdType;
		}
		order.setClOrdID(pendingReplace.getClOrdID());
		if (wave != null && wave.getSymbol(getSymbol()) != null) {
			wave.getSymbol(getSymbol()).setCommitedShares(change);
		}
		pendingReplace = null;
	}

	/** The reject of a cancel request on this order. */
	public CancelReject createCancelReject(OrderCancel cancel) {
		return new CancelReject(cancel);
	}

	/** The reject of a replace request on this order. */
	public CancelReject createCancelReject(OrderReplace replace) {
		return new CancelReject(replace);
	}

	/**
	 * The report (ExecType and OrdStatus 8) that rejects this order, as if it came from the
	 * order's destination.
	 */
	/**
	 * Asks to cancel the order: a cancel request for it goes to the basket server through the
	 * process's client-side connection.
	 */
	public void cancel() throws Throwable {
		OrderCancel cancel = new OrderCancel();
		cancel.setClOrdID(ClorderID.getInstance().getUniqueId((short) 1));
		cancel.setUserDefinedField(41, order.getClOrdID());
		cancel.setUserDefinedField(54, order.Side);
		cancel.setSymbol(order.getSymbol());
		cancel.setSymbolSfx(order.getSymbolSfx());
		cancel.setUserDefinedField(38, order.getUserDefinedField(38));
		cancel.SenderCompID = order.SenderCompID;
		cancel.SenderSubID = order.SenderSubID;
		cancel.TargetCompID = order.TargetCompID;
		cancel.TargetSubID = order.TargetSubID;
		cancel.TicketID = getID();
		cancel.setBasketID(order.getBasketID());
		cancel.setWaveID(order.getWaveID());
		cancel.setDestinationName(order.getDestinationName());
		List<Message> cancels = new ArrayList<Message>();
		cancels.add(cancel);
		ZConnection.getInstance().getClientSideConnection().sendOutboundMessages(
				new MessageBean(order.getBasketID(), order.getWaveID(), cancel.getType(), cancels));
	}

	public Execution createOrderReject(String reason) {
		Execution reject = new Execution();
		reject.ExecID = "REJ-" + getID() + "-" + System.currentTimeMillis();
		reject.ExecTransType = "0";
		reject.ExecType = "8";
		reject.OrdStatus = "8";
		reject.ClOrdID = order.getClOrdID();
		reject.setOrderID(order.getOrderID() == null ? order.getClOrdID() : order.getOrderID());
		reject.setSymbol(order.getSymbol());
		reject.setSymbolSfx(order.getSymbolSfx());
		reject.Side = order.Side;
		reject.setOrderQty(order.getOrderQuantity());
		reject.OrdType = order.OrdType;
		reject.Price = order.Price;
		reject.setLastShares(0);
		reject.LastPx = 0;
		reject.setCumQty(cumQuantity);
		reject.AvgPx = avgPx;
		reject.setLeavesQty(0);
		reject.Text = reason;
		reject.SenderCompID = order.TargetCompID;
		reject.SenderSubID = order.TargetSubID;
		reject.TargetCompID = order.SenderCompID;
		reject.TargetSubID = order.SenderSubID;
		reject.TicketID = getID();
		reject.setBasketID(order.getBasketID());
		reject.setWaveID(order.getWaveID());
		reject.setDestinationName(order.getDestinationName());
		return reject;
	}

	public String toString() {
		return "Ticket " + getID() + " " + getSide() + " " + Quant.getDisplayQuantity(getOrderQuantity()) + " " + getSymbol();
	}
}
