package com.brirador.base;

import java.util.HashMap;
import java.util.Map;

/**
 * A change to one symbol of a basket, keyed by short names so it stays small on the wire:
 * "a" symbol, "b" total quantity, "c" new symbol, "e" strike price, "k" user group,
 * "t" IDs of inbound tickets added to (or, with action REMOVE_ORDER, removed from) the symbol,
 * "u" user-defined fields, "x" the action.
 */
public class EditBSS extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static final String SYMBOL = "a";
	public static final String QUANTITY = "b";
	public static final String NEW_SYMBOL = "c";
	public static final String STRIKE_PRICE = "e";
	public static final String USER_GROUP = "k";
	public static final String TICKETS = "t";
	public static final String UDF = "u";
	public static final String ACTION = "x";

	/** What the inbound tickets of the edit ("t") do to the symbol. */
	public enum Action {
		ADD_ORDER, REMOVE_ORDER
	}

	public EditBSS(String symbol) {
		put(SYMBOL, symbol);
	}

	public void setSymbol(String symbol) {
		put(SYMBOL, symbol);
	}

	public void setQuantity(double quantity) {
		put(QUANTITY, quantity);
	}

	public void setShares(int shares) {
		put(QUANTITY, (double) shares);
	}

	public void setStrikePrice(double strikePrice) {
		put(STRIKE_PRICE, strikePrice);
	}

	public void setUserGroup(String userGroup) {
		put(USER_GROUP, userGroup);
	}

	public boolean isSymbolEdited() {
		return containsKey(NEW_SYMBOL);
	}

	public String getNewSymbol() {
		return (String) get(NEW_SYMBOL);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getUDF() {
		return (Map<String, String>) get(UDF);
	}

	public void setUDF(String name, String value) {
		Map<String, String> udf = getUDF();
		if (udf == null) {
			udf = new HashMap<String, String>();
			put(UDF, udf);
		}
		udf.put(name, value);
	}

	/** The action of the edit's inbound tickets; ADD_ORDER if none was set. */
	public Action getEditAction() {
		Action action = (Action) get(ACTION);
		return action == null ? Action.ADD_ORDER : action;
	}
}
