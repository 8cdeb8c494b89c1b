package com.brirador.server;

import com.brirador.message.Message;

/**
 * A driver of a FIX engine, made by class name and set up with init.
 */
public interface IFixConnection {

	void init(FixConnectionConfig fixConnectionConfig);

	void shutdown();

	void connectTarget(String localCompID, String remoteCompID);

	void disconnectTarget(String localCompID, String remoteCompID);

	void endOfDay(String localCompID, String remoteCompID) throws FixEngineException;

	/** Stores the session's inbound and outbound sequence numbers in msgseqno[0] and msgseqno[1]. */
	void getMessageSeqNo(String localCompID, String remoteCompID, int[] msgseqno) throws FixEngineException;

	boolean sendMessage(Message message) throws FixEngineException;

	void setInboundMessageSeqNo(String localCompID, String remoteCompID, int inbound) throws FixEngineException;

	void setOutboundMessageSeqNo(String localCompID, String remoteCompID, int outbound) throws FixEngineException;

	/** Reports the status to the status listener if it changed. */
	void requestStatusUpdate();

	void setFixEventListener(IFixEventListener fixEventListener);

	void addStatusController(CompIDPair compIDPair, IFixStatusController statusController);

	void removeStatusController(CompIDPair compIDPair);
}
