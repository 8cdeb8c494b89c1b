package com.brirador.utils;

import com.brirador.message.CancelReject;
import com.brirador.message.Execution;

/**
 * Told of the reports bound to tickets: executions and cancel rejects.
 */
public interface MessageListener {

	void handleExecution(Execution execution);

	void handleOrderCancelReject(CancelReject cancelReject);
}
