package com.brirador.server;

/**
 * Takes over the status of one FIX session: the connection hands it the session's changes instead
 * of setting them in its status itself.
 */
public interface IFixStatusController {

	/** Given the connection and the status object it reports. */
	void init(IFixConnection fixConnection, FixConnectionStatus fixConnectionStatus);

	void statusChanged(CompIDPair compIDPair, FixConnectionStatusType statusType);
}
