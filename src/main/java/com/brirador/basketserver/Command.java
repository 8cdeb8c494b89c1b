package com.brirador.basketserver;

/**
 * A piece of work run when the response to a request arrives.
 */
public interface Command {

	void execute() throws Throwable;
}
