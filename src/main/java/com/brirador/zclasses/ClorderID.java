package com.brirador.zclasses;

import com.brirador.sahara.communicator.ZConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Unique IDs for the messages this process makes: type 1 for orders, any other type for the
 * rest. They are given out from blocks the basket server allocates (through the client-side
 * connection), a new block once one is used up.
 */
public class ClorderID {

	private static ClorderID instance;

	private final Map<Short, UniqueValueIterator> blocks = new HashMap<Short, UniqueValueIterator>();

	public static synchronized ClorderID getInstance() {
		if (instance == null) {
			instance = new ClorderID();
		}
		return instance;
	}

	public static synchronized void setInstance(ClorderID clorderID) {
		instance = clorderID;
	}

	/** A new unique ID of the type. */
	public synchronized String getUniqueId(short type) throws Exception {
		return block(type).next();
	}

	/** The ID getUniqueId gives next for the type, without giving it. */
	public synchronized String getUniqueValue(short type) throws Exception {
		return block(type).peek();
	}

	private UniqueValueIterator block(short type) throws Exception {
		Short key = type == 1 ? (short) 1 : (short) 2;
		UniqueValueIterator block = blocks.get(key);
		if (block == null || !block.hasNext()) {
			block = allocateUniqueValues(key);
			blocks.put(key, block);
		}
		return block;
	}

	/** A new block of values of the type. */
	protected UniqueValueIterator allocateUniqueValues(short type) throws Exception {
		return ZConnection.getInstance().getClientSideConnection().allocateUniqueValues(type);
	}
}
