package com.brirador.base;

import com.brirador.message.ZOrder;
import com.brirador.utils.PositionCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A position kept in a {@link PositionCollection}. The basket symbols that trade it are found
 * through the collection, so their fills count as soon as they happen.
 */
public class PositionImpl implements Position {

	private static final long serialVersionUID = 1L;

	private final PositionKey key;
	private double openingPos;
	private double openingPosPrx;
	private final Map<String, String> udfs = new HashMap<String, String>();
	private transient PositionCollection collection;

	PositionImpl(PositionKey key, double openingPos, double openingPosPrx) {
		this.key = key;
		this.openingPos = openingPos;
		this.openingPosPrx = openingPosPrx;
	}

	public PositionKey getKey() {
		return key;
	}

	public String getCustomer() {
		return key.getCustomer();
	}

	public String getAccount() {
		return key.getAccount();
	}

	public String getStrategy() {
		return key.getStrategy();
	}

	public String getSymbol() {
		return key.getSymbol();
	}

	public double getOpeningPos() {
		return openingPos;
	}

	public double getOpeningPosPrx() {
		return openingPosPrx;
	}

	public Map<String, String> getAllUDFs() {
		return udfs;
	}

	/**
	 * Applies the opening values the edit sets.
	 */
	public void edit(EditPosition edit) {
		if (edit.getOpeningPos() != null) {
			openingPos = edit.getOpeningPos();
		}
		if (edit.getOpeningPosPrx() != null) {
			openingPosPrx = edit.getOpeningPosPrx();
		}
		if (edit.getUDF() != null) {
			udfs.putAll(edit.getUDF());
		}
	}

	public void setCollection(PositionCollection collection) {
		this.collection = collection;
	}

	/** The basket symbols that trade this position. */
	public Collection<BasketSymbolStatus> getSymbols() {
		return collection == null ? new ArrayList<BasketSymbolStatus>() : collection.getSymbols(key);
	}

	public double getPosition() {
		double position = openingPos;
		for (BasketSymbolStatus bss : getSymbols()) {
			position += ZOrder.isBuy(bss.getSide()) ? bss.getExecutedQuantity() : -bss.getExecutedQuantity();
		}
		return position;
	}
}
