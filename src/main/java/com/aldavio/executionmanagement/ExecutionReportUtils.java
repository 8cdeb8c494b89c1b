package com.aldavio.executionmanagement;

import com.brirador.message.ZOrder;

/**
 * Marks orders with the price their fills must not pass.
 */
public final class ExecutionReportUtils {

	/** The system tag that holds an order's price breach threshold. */
	public static final int PRICE_BREACH_THRESHOLD_TAG = -40;

	private ExecutionReportUtils() {
	}

	/**
	 * Sets the order's price breach threshold: the limit price of an order that has one, else the
	 * far side of the market when the order was made (the ask for a buy, the bid for a sell),
	 * if it is known.
	 */
	public static void setPriceBreachThreshold(ZOrder order) {
		double threshold;
		if (ZOrder.ordTypeWithPriceAllowed(order.getOrdType())) {
			threshold = order.getPrice();
		} else {
			threshold = ZOrder.isBuy(order.getSide()) ? order.AskPx : order.BidPx;
		}
		if (threshold > 0) {
			order.setUserDefinedField(PRICE_BREACH_THRESHOLD_TAG, Double.toString(threshold));
		}
	}
}
