package com.brirador.zclasses;

import com.brirador.basketserver.ClientSideRMIJMSDriver;

/**
 * Unique IDs of a secondary basket server: its blocks are allocated by the primary, through the
 * secondary's connection to it, so that the two servers never give out the same ID.
 */
public class SecondaryServerClorderID extends ClorderID {

	private final ClientSideRMIJMSDriver driver;

	public SecondaryServerClorderID(ClientSideRMIJMSDriver driver) {
		this.driver = driver;
	}

	protected UniqueValueIterator allocateUniqueValues(short type) throws Exception {
		return driver.allocateUniqueValues(type);
	}
}
