package com.aldavio.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One configuration: an instance (id) of the configuration described by its key, a path such as
 * "/Global Filter", or, as a child, one named setting of its parent with its value.
 */
public class Config implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String id;
	private Object value;
	private final List<Config> children = new ArrayList<Config>();

	public Config(String key, String id) {
		this.key = key;
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public String getId() {
		return id;
	}

	/** Gives the configuration another path and id (a rename). */
	void setPath(ConfigPath path) {
		key = path.getConfigDescriptionPath();
		id = path.getInstanceName();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	/** A Boolean value, or a string read as a boolean; false when there is none. */
	public boolean getBooleanValue() {
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(getStringValue());
	}

	public List<Config> getChildren() {
		return children;
	}

	/** The first child with that key, or null. */
	public Config getChild(String key) {
		for (Config child : children) {
			if (key.equals(child.getKey())) {
				return child;
			}
		}
		return null;
	}

	/** Adds a child setting and returns it. */
	public Config addChild(String key, Object value) {
		Config child = new Config(key, null);
		child.setValue(value);
		children.add(child);
		return child;
	}

	public String toString() {
		return "Config[" + key + (id == null ? "" : ":" + id) + (value == null ? "" : "=" + value) + (children.isEmpty() ? "" : " " + children) + "]";
	}
}
