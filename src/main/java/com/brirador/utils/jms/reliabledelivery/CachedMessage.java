/*
 * Holds one cached message: body bytes, a filter flag, an optional source and a set of targets.
 * The constructor keeps the references passed in without copying them.
 */
package com.brirador.utils.jms.reliabledelivery;

import java.util.Set;

public class CachedMessage {
	private byte[] body;
	private boolean filter;
	/**
	 * May be null; MessageCache.putMessage writes a presence flag before it.
	 */
	private String source;
	private Set<String> targets;

	public CachedMessage(byte[] body, boolean filter, String source, Set<String> targets) {
		super();
		this.body = body;
		this.filter = filter;
		this.source = source;
		this.targets = targets;
	}

	public byte[] getBody() {
		return body;
	}

	public boolean isFilter() {
		return filter;
	}

	public String getSource() {
		return source;
	}

	public Set<String> getTargets() {
		return targets;
	}
}
