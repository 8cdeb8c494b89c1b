package com.brirador.base;

import java.io.Serializable;

/**
 * One symbol of a wave: the quantity the wave takes from its basket's symbol (total), the part
 * of it sent as orders (committed), what was filled, and the terms and market of the last order
 * sent.
 */
public class WaveSymbolStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String symbol;
	/** The wave the symbol belongs to, and its basket; set when the symbol is added to a wave. */
	private String basketID;
	private String waveID;
	private double totalQuantity;
	private double commitedQuantity;
	private double executedQuantity;
	private double limitPrice;
	private String orderType;
	private double sentAsk;
	private double sentBid;
	private double sentAskSize;
	private double sentBidSize;

	public WaveSymbolStatus(String symbol, double totalQuantity) {
		this.symbol = symbol;
		this.totalQuantity = totalQuantity;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getBasketID() {
		return basketID;
	}

	public String getWaveID() {
		return waveID;
	}

	void setWave(Wave wave) {
		basketID = wave.getBasketID();
		waveID = wave.getID();
	}

	public double getTotalQuantity() {
		return totalQuantity;
	}

	void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public double getCommitedQuantity() {
		return commitedQuantity;
	}

	/** Adds to the committed quantity; a negative change gives shares back. */
	public void setCommitedShares(double change) {
		commitedQuantity += change;
	}

	/** The part of the total not yet sent as orders. */
	public double getOpenQuantity() {
		return totalQuantity - commitedQuantity;
	}

	public double getExecutedQuantity() {
		return executedQuantity;
	}

	void executed(double quantity) {
		executedQuantity += quantity;
	}

	public void setLimitPrice(double limitPrice) {
		this.limitPrice = limitPrice;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setSentAsk(double sentAsk) {
		this.sentAsk = sentAsk;
	}

	public void setSentBid(double sentBid) {
		this.sentBid = sentBid;
	}

	public void setSentAskSize(double sentAskSize) {
		this.sentAskSize = sentAskSize;
	}

	public void setSentBidSize(double sentBidSize) {
		this.sentBidSize = sentBidSize;
	}
}
