package com.brirador.message;

/**
 * A message that carries an order's terms: a new order, a replace, or an execution report on
 * an order. The public fields are read from and written back to their FIX tags; they must have
 * no initializers, since the fields are set while the Message constructor parses.
 */
public abstract class OrderMessage extends SymbolMessage {

	private static final long serialVersionUID = 1L;

	public String Account;
	public String ClientID;
	public String CommType;
	public double Commission;
	public String Currency;
	public String ExecInst;
	public String ExpireTime;
	public String FutSettDate;
	public String IDSource;
	public String Issuer;
	public String MaturityDay;
	public String MaturityMonthYear;
	public String OrdType;
	public double Price;
	public String Rule80A;
	public String SecurityDesc;
	public String SecurityID;
	public String SettlCurrency;
	public String SettlmntTyp;
	public String Side;
	public double StopPx;
	public String TimeInForce;

	protected OrderMessage(String msgType) {
		super(msgType);
	}

	protected OrderMessage(String raw, String delim) {
		super(raw, delim);
	}

	public String getSide() {
		return Side;
	}

	public double getPrice() {
		return Price;
	}

	public double getOrderQuantity() {
		return getDoubleField(38);
	}

	public void setOrderQty(double orderQty) {
		setDoubleField(38, orderQty);
	}

	public String getTimeInForce() {
		return TimeInForce;
	}

	public double getMinQuantity() {
		return getDoubleField(110);
	}

	public void setMinQuantity(double minQuantity) {
		if (minQuantity == 0) {
			setField(110, null);
		} else {
			setDoubleField(110, minQuantity);
		}
	}
}
