/*
 * Base class for client-side protocol drivers; each new driver gets the shared ClientSideProcessor
 * singleton in its clientSideProcessor field.
 */
package com.brirador.basketserver;

public abstract class AbstractClientSideProtocolDriver implements
		IClientSideProtocolDriver {

	ClientSideProcessor clientSideProcessor = null;

	
	public AbstractClientSideProtocolDriver() {
		clientSideProcessor = ClientSideProcessor.getInstance();
	}
	
}
