package com.brirador.utils;

import com.brirador.base.BasketEvent;

/**
 * Told when baskets are added to or deleted from a basket collection.
 */
public interface BasketCollectionListener {

	void basketAdded(BasketEvent event);

	void basketDeleted(BasketEvent event);
}
