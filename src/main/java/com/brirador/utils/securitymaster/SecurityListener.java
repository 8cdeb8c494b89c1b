package com.brirador.utils.securitymaster;

/**
 * Told of the changes to the securities the security master knows, by symbol.
 */
public interface SecurityListener {

	void securityChanged(String[] symbols, boolean reRegisterForQuotes);

	void securityAdded(String[] symbols);

	void securityRemoved(String[] symbols);

	void securityEdited(String[] symbols);

	/** All securities were flushed when symbols is null. */
	void securityFlushed(String[] symbols);
}
