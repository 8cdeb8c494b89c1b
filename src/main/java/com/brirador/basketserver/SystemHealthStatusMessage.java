package com.brirador.basketserver;

import com.brirador.neuron.client.StatusInfo;

import java.io.Serializable;

/**
 * One system health finding: its source (the process that checked), type (0 ok, 1 warning,
 * 2 error) and text; extend carries any detail the source adds.
 */
public class SystemHealthStatusMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private int source;
	private int messageType;
	private String message;
	public Object extend;

	public void setSource(int source) {
		this.source = source;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/** The message type of a status: the status's own (0 ok, 1 warning, 2 error). */
	public int getSystemHealthStatus(StatusInfo statusInfo) {
		return statusInfo.getStatus();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String toString() {
		return "[" + source + "/" + messageType + "] " + message;
	}
}
