package com.aldavio.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects of this process that clients call by id through the server (RemoteCall).
 */
public class RegistrySource {
	private static final Map<String, Object> registry = new ConcurrentHashMap<String, Object>();

	public static Map<String, Object> getRegistry() {
		return registry;
	}
}
