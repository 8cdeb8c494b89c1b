package com.brirador.message;

/**
 * A new order (FIX NewOrderSingle, MsgType D).
 */
public class ZOrder extends OrderMessage {

	private static final long serialVersionUID = 1L;

	/** The market when the order was made; kept with the order, not sent. */
	public double AskPx;
	public double BidPx;
	public double AskSize;
	public double BidSize;

	public ZOrder() {
		super("D");
	}

	public ZOrder(String raw, String delim) {
		super(raw, delim);
	}

	public short getType() {
		return 1;
	}

	public String getOrdType() {
		return OrdType;
	}

	/** The order quantity in whole shares. */
	public int getOrderQty() {
		return (int) getOrderQuantity();
	}

	/** Price2 (tag 640) if the order has it, else the price. */
	public double getPrice2() {
		String price2 = getField(640);
		return price2 == null ? Price : Double.parseDouble(price2);
	}

	/** FIX sides 1 (buy) and 3 (buy minus) buy. */
	public static boolean isBuy(String side) {
		return "1".equals(side) || "3".equals(side);
	}

	/** FIX order types 3 (stop) and 4 (stop limit). */
	public static boolean isStop(String ordType) {
		return "3".equals(ordType) || "4".equals(ordType);
	}

	/**
	 * Order types that carry a limit price: 2 limit, 4 stop limit, 7 limit or better, 8 limit
	 * with or without, B limit on close.
	 */
	public static boolean ordTypeWithPriceAllowed(String ordType) {
		return "2".equals(ordType) || "4".equals(ordType) || "7".equals(ordType)
				|| "8".equals(ordType) || "B".equals(ordType);
	}
}
