package com.brirador.basketserver;

import com.brirador.base.Basket;

/**
 * Receives the collections an {@link ICollectionPublisher} publishes.
 */
public interface ICollectionSubscriber {

	void basketReceived(Basket basket) throws Exception;

	void completeReceived() throws Exception;
}
