package com.brirador.basketserver;

/**
 * Matches a message from the server to the request waiting for it: callerID names the request,
 * response is what the request returns, and the command applies the message. processCommand
 * applies it and then completes the request; processCommandNotifyFirst completes it first.
 */
public interface ProcessCommandListener {

	void processCommand(String callerID, Object response, Command command) throws Throwable;

	void processCommandNotifyFirst(String callerID, Object response, Command command) throws Throwable;
}
