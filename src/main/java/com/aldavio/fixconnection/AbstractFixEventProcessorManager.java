package com.aldavio.fixconnection;

/**
 * T is the engine-specific event type handed to process.
 */
public abstract class AbstractFixEventProcessorManager<T>
{

	/**
	 * To initiate the processing of the MiddlewareEvent
	 * 
	 * @param middlewareEvent
	 *            The MiddlewareEvent Object
	 * @throws Exception
	 *             If any exception occurs
	 */
	public abstract void process(T middlewareEvent) throws Exception;

}
