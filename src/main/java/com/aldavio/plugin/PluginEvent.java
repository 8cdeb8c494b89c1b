package com.aldavio.plugin;

import java.io.Serializable;
import java.util.List;

/**
 * An event for a plugin, sent to the processes named by their user ids: "server" for the
 * basket server, "global" for every process.
 */
public class PluginEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String pluginName;
	private final List<String> targetUserIds;
	private String messageId;

	public PluginEvent(String pluginName, List<String> targetUserIds) {
		this.pluginName = pluginName;
		this.targetUserIds = targetUserIds;
	}

	public String getPluginName() {
		return pluginName;
	}

	public List<String> getTargetUserIds() {
		return targetUserIds;
	}

	public boolean containsTargetUserId(String userId) {
		return targetUserIds.contains(userId);
	}

	/** The id of the JMS message the event came in. */
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + pluginName + " to " + targetUserIds + "]";
	}
}
