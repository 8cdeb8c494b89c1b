package com.aldavio.plugin;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcomes of a plugin event, by the user id of each process that handled it.
 */
public class PluginReplyEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, OutcomeEvent> userIdToOutcomeEvent = Collections.synchronizedMap(new LinkedHashMap<String, OutcomeEvent>());

	public PluginReplyEvent() {
	}

	public PluginReplyEvent(String userId, OutcomeEvent outcome) {
		put(userId, outcome);
	}

	public void put(String userId, OutcomeEvent outcome) {
		userIdToOutcomeEvent.put(userId, outcome);
	}

	/** Adds the outcomes of another reply. */
	public void put(PluginReplyEvent reply) {
		userIdToOutcomeEvent.putAll(reply.getUserIdToOutcomeEvent());
	}

	public Map<String, OutcomeEvent> getUserIdToOutcomeEvent() {
		return userIdToOutcomeEvent;
	}

	public String toString() {
		return "PluginReplyEvent" + userIdToOutcomeEvent;
	}
}
