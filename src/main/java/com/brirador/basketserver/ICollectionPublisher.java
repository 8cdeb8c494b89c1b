package com.brirador.basketserver;

import com.brirador.base.Basket;

/**
 * Publishes a client's collections to it: the baskets, one by one, then the end.
 */
public interface ICollectionPublisher {

	void publishBasket(Basket basket) throws Exception;

	void publishComplete() throws Exception;
}
