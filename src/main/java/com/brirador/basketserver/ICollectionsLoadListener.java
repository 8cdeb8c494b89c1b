package com.brirador.basketserver;

/**
 * Told when a client has received all of its collections from the basket server.
 */
public interface ICollectionsLoadListener {

	void collectionsLoaded();
}
