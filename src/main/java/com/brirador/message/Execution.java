/*
 * An execution report whose public fields are filled from their tags when the raw string is parsed
 * and written back to the tags by Message's reflection when the message is written out. The
 * quantities have no fields and are read and set directly on tags 32, 14 and 151. ExecID
 * identifies the report, and the ClOrdID field replaces Message's tag-11 accessors.
 */
package com.brirador.message;

/**
 * An execution report (FIX MsgType 8). ExecTransType 0 is a new report, 1 cancels the fill named
 * by ExecRefID and 2 corrects it.
 */
public class Execution extends OrderMessage {

	private static final long serialVersionUID = 1L;

	public double AvgPx;
	public String ClOrdID;
	public String ExecID;
	public String ExecRefID;
	public String ExecTransType;
	public String ExecType;
	public double LastPx;
	public String OrdStatus;
	public String OrigClOrdID;
	public String Text;

	public Execution() {
		super("8");
	}

	public Execution(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 2;
	}

	public String getUniqueID() {
		return ExecID;
	}

	public String getClOrdID() {
		return ClOrdID;
	}

	public void setClOrdID(String clOrdID) {
		ClOrdID = clOrdID;
	}

	/**
	 * Execution has no OrderID field, so the value goes straight to tag 37, which
	 * Message.getOrderID reads.
	 */
	public void setOrderID(String orderID) {
		setField(37, orderID);
	}

	public String getExecType() {
		return ExecType;
	}

	public String getOrdStatus() {
		return OrdStatus;
	}

	/** A new report; FIX versions without ExecTransType have only these. */
	public boolean isNew() {
		return ExecTransType == null || "0".equals(ExecTransType);
	}

	public boolean isCancel() {
		return "1".equals(ExecTransType);
	}

	public boolean isCorrect() {
		return "2".equals(ExecTransType);
	}

	/**
	 * An absent or empty tag 32 reads as 0, so a report without LastShares looks like a zero fill.
	 */
	public double getLastQuantity() {
		return getDoubleField(32);
	}

	public void setLastShares(double lastShares) {
		setDoubleField(32, lastShares);
	}

	public double getCumQty() {
		return getDoubleField(14);
	}

	public void setCumQty(double cumQty) {
		setDoubleField(14, cumQty);
	}

	public double getLeavesQty() {
		return getDoubleField(151);
	}

	public void setLeavesQty(double leavesQty) {
		setDoubleField(151, leavesQty);
	}
}
