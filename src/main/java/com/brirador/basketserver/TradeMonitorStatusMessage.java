package com.brirador.basketserver;

import java.io.Serializable;

/**
 * What the clients are told of the trade monitor. Type 0: the connection to it was lost; 1: it
 * was reestablished; 2: its heartbeat status changed, to the status and message given.
 */
public class TradeMonitorStatusMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int type;
	private int status;
	private String message;

	public TradeMonitorStatusMessage(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String toString() {
		return "trade monitor status: type " + type + ", status " + status + (message == null ? "" : ", " + message);
	}
}
