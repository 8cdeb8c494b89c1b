/*
 * Client calls onMessage once per sequence number above the last one received.
 */
package com.brirador.utils.jms.reliabledelivery;

public interface ClientMessageListener {
	public void onMessage(long messageSequenceNumber, boolean possibleDuplicate, byte[] message);
}
