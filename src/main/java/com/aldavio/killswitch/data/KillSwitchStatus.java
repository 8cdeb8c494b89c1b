package com.aldavio.killswitch.data;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The kill switch status: whether outbound activity is allowed, who set it and when. Kept by the
 * server, saved in the database and pushed to the clients.
 */
public class KillSwitchStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EnumMap<StatusKey, Serializable> values = new EnumMap<StatusKey, Serializable>(StatusKey.class);

	/** True unless outbound activity was set to false. */
	public boolean allowOutboundActitivity() {
		return !Boolean.FALSE.equals(values.get(StatusKey.OUTBOUND_ACTIVITY));
	}

	public void setOutBoundActitivity(boolean allow) {
		values.put(StatusKey.OUTBOUND_ACTIVITY, allow);
	}

	/**
	 * Takes the given values; with replace, the values not given are dropped first.
	 */
	public void setValues(Map<StatusKey, Serializable> newValues, boolean replace) {
		if (replace) {
			values.clear();
		}
		values.putAll(newValues);
	}

	public Map<StatusKey, Serializable> getMap() {
		return values;
	}

	public String toString() {
		return values.toString();
	}
}
