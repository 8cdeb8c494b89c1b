package com.brirador.message;

import java.util.List;

/**
 * Orders sent together as one list (FIX NewOrderList, MsgType E).
 */
public class OrderList extends Message {

	private static final long serialVersionUID = 1L;

	public OrderList() {
		super("E");
	}

	public OrderList(String raw, String delim) {
		super(raw, delim);
	}

	/**
	 * The list of the given orders, for one destination. Each order gives a repeating group that
	 * starts with its ClOrdID and its ListSeqNo; the header fields come from the first order.
	 */
	public static OrderList createOrderList(List<ZOrder> orders, String destination, String listID) {
		OrderList list = new OrderList();
		list.setField(66, listID);
		if (orders.size() > 0) {
			ZOrder first = orders.get(0);
			list.SenderCompID = first.SenderCompID;
			list.SenderSubID = first.SenderSubID;
			list.TargetCompID = first.TargetCompID;
			list.TargetSubID = first.TargetSubID;
		}
		list.setField(68, Integer.toString(orders.size()));
		list.setField(73, Integer.toString(orders.size()));
		for (int i = 0; i < orders.size(); i++) {
			ZOrder order = orders.get(i);
			list.addField(11, order.getClOrdID());
			list.addField(67, Integer.toString(i + 1));
			order.copyBodyTo(list);
		}
		list.setDestinationName(destination);
		return list;
	}

	public short getType() {
		return 9;
	}

	public String getListID() {
		return getField(66);
	}

	public String getUniqueID() {
		return getListID();
	}
}
