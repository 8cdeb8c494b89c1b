package com.brirador.utils;

import com.brirador.base.Basket;
import com.brirador.base.BasketEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The baskets by ID. Listeners added with {@link #addListener} hear of every basket added or
 * deleted, those added with {@link #addBasketListener} only of baskets of their type. Callers
 * synchronize on the collection to walk it.
 */
public class BasketCollection extends FilterableMap<String, Basket> {

	private static final long serialVersionUID = 1L;

	private final transient List<BasketCollectionListener> listeners = new CopyOnWriteArrayList<BasketCollectionListener>();
	private final transient Map<String, List<BasketCollectionListener>> typeListeners = new HashMap<String, List<BasketCollectionListener>>();

	public void addListener(BasketCollectionListener listener) {
		listeners.add(listener);
	}

	/** A listener for the baskets of one type ("1" regular, "2" index). */
	public void addBasketListener(String basketType, BasketCollectionListener listener) {
		synchronized (typeListeners) {
			List<BasketCollectionListener> list = typeListeners.get(basketType);
			if (list == null) {
				list = new CopyOnWriteArrayList<BasketCollectionListener>();
				typeListeners.put(basketType, list);
			}
			list.add(listener);
		}
	}

	/** Adds the basket and tells the listeners. */
	public void add(Basket basket, int constraint) {
		synchronized (this) {
			put(basket.getID(), basket);
		}
		fireBasketAdded(basket, constraint);
	}

	/** Removes the basket and tells the listeners. */
	public void remove(Basket basket, int constraint) {
		synchronized (this) {
			remove(basket.getID());
		}
		fire(basket, constraint, false);
	}

	/** Removes the baskets; null entries are skipped. */
	public void remove(Basket[] baskets, int constraint) {
		for (Basket basket : baskets) {
			if (basket != null) {
				remove(basket, constraint);
			}
		}
	}

	/** Removes the archived baskets from the collection and tells the listeners. */
	public void archiveBaskets(String[] basketIDs) {
		for (String basketID : basketIDs) {
			Basket basket;
			synchronized (this) {
				basket = remove(basketID);
			}
			if (basket != null) {
				fire(basket, 2, false);
			}
		}
	}

	public void fireBasketAdded(Basket basket, int constraint) {
		fire(basket, constraint, true);
	}

	private void fire(Basket basket, int constraint, boolean added) {
		BasketEvent event = new BasketEvent(new Basket[]{basket});
		event.setConstraint(constraint);
		List<BasketCollectionListener> forType;
		synchronized (typeListeners) {
			forType = typeListeners.get(basket.getBasketType());
		}
		for (List<BasketCollectionListener> list : Arrays.asList(listeners, forType)) {
			if (list == null) {
				continue;
			}
			for (BasketCollectionListener listener : list) {
				try {
					if (added) {
						listener.basketAdded(event);
					} else {
						listener.basketDeleted(event);
					}
				} catch (RuntimeException e) {
					Log.error("BasketCollection", added ? "fireBasketAdded" : "fireBasketDeleted", "Listener failed for basket " + basket.getID(), e);
				}
			}
		}
	}
}
