/*
 * RemoteObjectSource's proxy builds one of these for each interface method call, from the method's
 * name, parameter types and arguments, and sends it through the client-side connection.
 */
package com.aldavio.io;

import java.io.Serializable;

/**
 * A call of a method of an object in the server's RegistrySource, named by its id.
 */
public class RemoteCall implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String methodName;
	/**
	 * The parameter types travel with the name so that overloaded methods can be told apart.
	 * Arguments is null for a no-argument method, as the proxy passes args on unchanged.
	 */
	private final Class<?>[] parameterTypes;
	private final Object[] arguments;

	public RemoteCall(String id, String methodName, Class<?>[] parameterTypes, Object[] arguments) {
		this.id = id;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
		this.arguments = arguments;
	}

	public String getId() {
		return id;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * Gives id.methodName, for example KILL_SWITCH_MANAGER.panic, without the arguments.
	 */
	public String toString() {
		return id + "." + methodName;
	}
}
