package com.aldavio.clientstartup.mode;

/**
 * The modes a client runs in: with its window, faceless, or as a strategy server.
 */
public class ModeManager {
	public enum AldavioMode {
		NORMAL, FACELESS, STRATEGY
	}
}
