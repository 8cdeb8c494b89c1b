/*
 * Forwards each published basket, and then the completion signal, to the subscriber given at
 * construction. Exceptions thrown by the subscriber propagate unchanged to the caller.
 */
package com.brirador.basketserver;

import com.brirador.base.Basket;

import java.io.Serializable;
import java.rmi.RemoteException;

public class RemoteCollectionPublisherImpl implements IRemoteCollectionPublisher,Serializable
{
    private static final long serialVersionUID=0L;

	private ICollectionSubscriber collectionSubscriber;

	public RemoteCollectionPublisherImpl(ICollectionSubscriber collectionSubscriber) throws RemoteException
	{
		this.collectionSubscriber=collectionSubscriber;
	}

	public void publishBasket(Basket basket) throws Exception
	{
		collectionSubscriber.basketReceived(basket);
	}

	public void publishComplete() throws Exception
	{
		collectionSubscriber.completeReceived();
	}
}
