/*
 * Integer codes that open each frame of the client-server socket protocol.
 */
package com.brirador.utils.jms.reliabledelivery;

public interface SocketFunctions
{
	public static final int LOGIN = 0;
	public static final int HEARTBEAT = 1;
	public static final int MESSAGE = 2;
}
