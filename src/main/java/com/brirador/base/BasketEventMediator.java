package com.brirador.base;

import com.brirador.utils.BasketCollectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the basket events of a basket collection on to its own listeners; one mediator is
 * registered for each basket type.
 */
public class BasketEventMediator implements BasketCollectionListener {

	private final List<BasketCollectionListener> listeners = new CopyOnWriteArrayList<BasketCollectionListener>();

	public void addBasketListener(BasketCollectionListener listener) {
		listeners.add(listener);
	}

	public void basketAdded(BasketEvent event) {
		for (BasketCollectionListener listener : listeners) {
			listener.basketAdded(event);
		}
	}

	public void basketDeleted(BasketEvent event) {
		for (BasketCollectionListener listener : listeners) {
			listener.basketDeleted(event);
		}
	}
}
