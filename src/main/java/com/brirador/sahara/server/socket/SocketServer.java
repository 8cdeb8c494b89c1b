/*
 * Contract for the server side: bind to a port, add or remove message listeners, send a Message to
 * one client by its socket ID, and shut down.
 */
package com.brirador.sahara.server.socket;

import com.brirador.message.Message;

/**
 * Interface for the message socket server.
 */
public interface SocketServer {
		
    void setup(int port);

	void addAldavioMessageListener(AldavioMessageListener listener);
	
	void removeAldavioMessageListener(AldavioMessageListener listener);
	
	void sendMessage(Message message, String clientSocketID);
    
	void shutdown();
}
