package com.brirador.basketserver;

/**
 * Receives the load messages that carry a client's collections from the basket server.
 */
public interface LoadMessageListener {

	void processLoadMessage(LoadMessage loadMessage);
}
