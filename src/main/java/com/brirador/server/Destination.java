package com.brirador.server;

import java.io.Serializable;

/**
 * Named by IDataSource; its members come with the code that reads them.
 */
public class Destination implements Serializable {
	private static final long serialVersionUID = 1L;
}
