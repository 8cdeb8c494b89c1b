package com.brirador.utils;

import com.brirador.base.Basket;
import com.brirador.base.BasketEvent;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditPosition;
import com.brirador.base.Position;
import com.brirador.base.PositionEvent;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionImplFactory;
import com.brirador.base.PositionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The positions by key. As a basket listener it knows the baskets, so that each position finds
 * the basket symbols (same customer, account, strategy and symbol) that trade it.
 */
public class PositionCollection extends FilterableMap<PositionKey, Position> implements BasketCollectionListener {

	private static final long serialVersionUID = 1L;

	private final transient Set<Basket> baskets = Collections.newSetFromMap(new IdentityHashMap<Basket, Boolean>());

	/** Adds the event's positions, each as a position of this collection. */
	public synchronized void firePositionAdded(PositionEvent event) {
		for (Position position : event.getPositions()) {
			PositionImpl impl;
			if (position instanceof PositionImpl) {
				impl = (PositionImpl) position;
			} else {
				impl = PositionImplFactory.createPosition(position.getCustomer(), position.getAccount(), position.getStrategy(),
						position.getSymbol(), position.getOpeningPos(), position.getOpeningPosPrx());
				if (position.getAllUDFs() != null) {
					impl.getAllUDFs().putAll(position.getAllUDFs());
				}
			}
			impl.setCollection(this);
			put(impl.getKey(), impl);
		}
	}

	/** Applies the event's edits to the positions they name. */
	public synchronized void firePositionEdited(PositionEvent event) {
		for (EditPosition edit : event.getEditPositions()) {
			Position position = get(edit);
			if (position instanceof PositionImpl) {
				((PositionImpl) position).edit(edit);
			}
		}
	}

	public synchronized void firePositionDeleted(PositionKey[] keys) {
		for (PositionKey key : keys) {
			remove(key);
		}
	}

	public void basketAdded(BasketEvent event) {
		synchronized (baskets) {
			baskets.addAll(Arrays.asList(event.getBaskets()));
		}
	}

	public void basketDeleted(BasketEvent event) {
		synchronized (baskets) {
			baskets.removeAll(Arrays.asList(event.getBaskets()));
		}
	}

	/** The symbols of the known baskets that trade the position of the key. */
	public List<BasketSymbolStatus> getSymbols(PositionKey key) {
		List<BasketSymbolStatus> symbols = new ArrayList<BasketSymbolStatus>();
		synchronized (baskets) {
			for (Basket basket : baskets) {
				BasketSymbolStatus bss = basket.getSymbol(key.getSymbol());
				if (bss != null && key.equals(new PositionKey(bss.getCustomer(), bss.getAccount(), bss.getStrategy(), bss.getSymbol()))) {
					symbols.add(bss);
				}
			}
		}
		return symbols;
	}
}
