package com.brirador.basketserver;

import com.brirador.base.Allocation;
import com.brirador.base.Basket;
import com.brirador.base.Position;
import com.brirador.base.Ticket;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.server.MessageSequenceNumberTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One part of the collections the basket server sends a client when it connects. Its type tells
 * what it carries: 7 the load starts, 1 a basket, 2 IOIs with their counts, 3 opening positions,
 * 5 inbound tickets, 8 counterparty tickets, 9 the message sequence number table, 10
 * allocations, 11 unsolicited executions with the DK trades sent for them, 6 the group data, and
 * 0 the load is complete.
 */
public class LoadMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One row of the message sequence number table, as the client receives it. */
	public static class MessageSequenceNumberTableRow extends MessageSequenceNumberTable.Row {

		private static final long serialVersionUID = 1L;

		MessageSequenceNumberTableRow(MessageSequenceNumberTable.Row row) {
			super(row.getLocalCompID(), row.getRemoteCompID(), row.getMsgSeqNo());
		}
	}

	private final int type;
	private Basket basket;
	private Position[] openingPositions;
	private Ticket[] inboundTickets;
	private IOI[] iois;
	private Map<String, Integer> ioiSummary;
	private List outboundCounterpartyTickets;
	private List inboundCounterpartyTickets;
	private List<MessageSequenceNumberTableRow> messageSequenceNumberTableRows;
	private Allocation[] allocations;
	private Execution[] unsolicitedExecutions;
	private Map<String, DKTrade> dkTradeMap;
	private Map groupManagerData;

	/** false: the load starts (type 7); true: the load is complete (type 0). */
	public LoadMessage(boolean complete) {
		type = complete ? 0 : 7;
	}

	public LoadMessage(Basket basket) {
		type = 1;
		this.basket = basket;
	}

	public LoadMessage(IOI[] iois, Map<String, Integer> ioiSummary) {
		type = 2;
		this.iois = iois;
		this.ioiSummary = ioiSummary;
	}

	public LoadMessage(Position[] openingPositions) {
		type = 3;
		this.openingPositions = openingPositions;
	}

	public LoadMessage(Ticket[] inboundTickets) {
		type = 5;
		this.inboundTickets = inboundTickets;
	}

	public LoadMessage(List outboundCounterpartyTickets, List inboundCounterpartyTickets) {
		type = 8;
		this.outboundCounterpartyTickets = outboundCounterpartyTickets;
		this.inboundCounterpartyTickets = inboundCounterpartyTickets;
	}

	/** A copy of the table's rows; the caller holds the table's lock. */
	public LoadMessage(MessageSequenceNumberTable table) {
		type = 9;
		messageSequenceNumberTableRows = new ArrayList<MessageSequenceNumberTableRow>();
		for (Iterator<MessageSequenceNumberTable.Row> i = table.iterator(); i.hasNext();) {
			messageSequenceNumberTableRows.add(new MessageSequenceNumberTableRow(i.next()));
		}
	}

	public LoadMessage(Allocation[] allocations) {
		type = 10;
		this.allocations = allocations;
	}

	public LoadMessage(Execution[] unsolicitedExecutions, Map<String, DKTrade> dkTradeMap) {
		type = 11;
		this.unsolicitedExecutions = unsolicitedExecutions;
		this.dkTradeMap = dkTradeMap;
	}

	public int getType() {
		return type;
	}

	public Basket getBasket() {
		return basket;
	}

	public Position[] getOpeningPositions() {
		return openingPositions;
	}

	public void setOpeningPositions(Position[] openingPositions) {
		this.openingPositions = openingPositions;
	}

	public Ticket[] getInboundTickets() {
		return inboundTickets;
	}

	public IOI[] getIOIs() {
		return iois;
	}

	public void setIOIs(IOI[] iois) {
		this.iois = iois;
	}

	public Map<String, Integer> getIOISummary() {
		return ioiSummary;
	}

	public List getOutboundCounterpartyTickets() {
		return outboundCounterpartyTickets;
	}

	public List getInboundCounterpartyTickets() {
		return inboundCounterpartyTickets;
	}

	public List<MessageSequenceNumberTableRow> getMessageSequenceNumberTableRows() {
		return messageSequenceNumberTableRows;
	}

	public Allocation[] getAllocations() {
		return allocations;
	}

	public Execution[] getUnsolicitedExecutions() {
		return unsolicitedExecutions;
	}

	public Map<String, DKTrade> getDkTradeMap() {
		return dkTradeMap;
	}

	public Map getGroupManagerData() {
		return groupManagerData;
	}
}
