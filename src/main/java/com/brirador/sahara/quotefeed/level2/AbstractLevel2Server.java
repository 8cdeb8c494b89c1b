package com.brirador.sahara.quotefeed.level2;

import java.util.Properties;

/**
 * A level-2 (market depth) quote server that Level2ServerRunner starts by class name. A subclass
 * needs a public no-argument constructor and starts serving in startUp.
 */
public abstract class AbstractLevel2Server {
	/**
	 * Starts the server with the LEVEL2_ settings of the property file.
	 */
	public abstract void startUp(Properties level2Properties) throws Exception;
}
