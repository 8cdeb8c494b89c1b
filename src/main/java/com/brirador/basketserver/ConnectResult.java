package com.brirador.basketserver;

import java.io.Serializable;

/**
 * The answer to a client's connect: the basket server's clock, which the client compares with
 * its own.
 */
public class ConnectResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long basketServerTime;

	public long getBasketServerTime() {
		return basketServerTime;
	}

	public void setBasketServerTime(long basketServerTime) {
		this.basketServerTime = basketServerTime;
	}
}
