package com.brirador.utils;

import java.io.Serializable;

/**
 * A method call sent over the wire: the name of what is called, the method and its parameter
 * types, and the arguments.
 */
public class WireMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String method;
	public Class[] parmType;
	public Object[] args;
}
