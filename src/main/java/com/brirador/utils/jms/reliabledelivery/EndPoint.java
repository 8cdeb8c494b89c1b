package com.brirador.utils.jms.reliabledelivery;

/**
 * The host and port of one reliable delivery server.
 */
public class EndPoint {
	private String host;
	private int port;

	public EndPoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
