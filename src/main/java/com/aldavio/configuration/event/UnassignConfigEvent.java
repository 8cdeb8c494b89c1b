package com.aldavio.configuration.event;

/**
 * A configuration unassigned; the listeners take it without reading anything from it.
 */
public class UnassignConfigEvent extends ConfigEvent {
	private static final long serialVersionUID = 1L;
}
