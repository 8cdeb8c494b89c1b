package com.brirador.utils.properties;

public class PropertyConfigUtils {
	/**
	 * Checks that a client caches FIX messages exactly when the server does (its FIX_MSG_CACHE
	 * setting), and throws IllegalStateException when the two differ. A server without the setting
	 * accepts either.
	 */
	public static void validateFixMsgCacheCombination(Object clientFixMsgCache, String serverFixMsgCache) {
		if (serverFixMsgCache == null || serverFixMsgCache.trim().length() == 0) {
			return;
		}
		boolean client = isOn(String.valueOf(clientFixMsgCache));
		boolean server = isOn(serverFixMsgCache);
		if (client != server) {
			throw new IllegalStateException("FIX message cache of this client (" + clientFixMsgCache
					+ ") does not match FIX_MSG_CACHE of the server (" + serverFixMsgCache + ").");
		}
	}

	private static boolean isOn(String value) {
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y");
	}
}
