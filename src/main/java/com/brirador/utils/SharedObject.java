package com.brirador.utils;

import java.io.Serializable;

/**
 * An object published to the users listening on its topic.
 */
public class SharedObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String topic;
	private final Serializable object;

	public SharedObject(String topic, Serializable object) {
		this.topic = topic;
		this.object = object;
	}

	public String getTopic() {
		return topic;
	}

	public Serializable getObject() {
		return object;
	}
}
