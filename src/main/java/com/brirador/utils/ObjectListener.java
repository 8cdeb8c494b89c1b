package com.brirador.utils;

/**
 * Told of the objects clients and algorithms share through the server.
 */
public interface ObjectListener {

	void handleObject(Object object);
}
