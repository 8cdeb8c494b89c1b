/*
 * Returns a new SocketServerImpl on every call, typed only as SocketServer.
 */
package com.brirador.sahara.server.socket;

public final class SocketServerFactory {
		
	/**
	 * Private so the factory is never instantiated.
	 */
	private SocketServerFactory() {		
	}
	
	
	
	public static SocketServer getSocketServer() {
		
		return new SocketServerImpl();
		
	}

}
