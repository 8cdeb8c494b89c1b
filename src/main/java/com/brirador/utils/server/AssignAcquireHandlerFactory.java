/*
 * Gives every caller one shared ServerAssignAcquireHandler, made when the class is initialized.
 */
package com.brirador.utils.server;

/**
 * The process's assign/acquire handler.
 */
public class AssignAcquireHandlerFactory {

	private static final IAssignAcquireHandler handler = new ServerAssignAcquireHandler();

	public static IAssignAcquireHandler getAssignAcquireHandler() {
		return handler;
	}
}
