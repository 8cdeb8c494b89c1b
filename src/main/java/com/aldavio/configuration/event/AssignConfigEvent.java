package com.aldavio.configuration.event;

/**
 * A configuration assigned; the listeners take it without reading anything from it.
 */
public class AssignConfigEvent extends ConfigEvent {
	private static final long serialVersionUID = 1L;
}
