package com.aldavio.configuration.event;

import java.io.Serializable;

/**
 * A change to configurations, told to the configuration listeners.
 */
public abstract class ConfigEvent implements Serializable {
	private static final long serialVersionUID = 1L;
}
