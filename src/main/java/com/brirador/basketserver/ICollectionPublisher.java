package com.brirador.basketserver;

/**
 * Publishes a client's collections to it.
 */
public interface ICollectionPublisher {
}
