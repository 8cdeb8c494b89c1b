package com.brirador.utils;

import com.brirador.message.CancelReject;
import com.brirador.message.Execution;

/**
 * A message listener that ignores every message; subclasses handle the ones they want.
 */
public class MessageListenerAdapter implements MessageListener {

	public void handleExecution(Execution execution) {
	}

	public void handleOrderCancelReject(CancelReject cancelReject) {
	}
}
