package com.aldavio.utils.translators;

import com.brirador.message.ZOrder;

/**
 * Reads any FIX field of an order by its tag.
 */
public final class GetMessageField {

	private GetMessageField() {
	}

	/** The value of the tag in the order, or "" if the order does not have it. */
	public static String get(ZOrder order, int tag) {
		return order.getUserDefinedField(tag);
	}
}
