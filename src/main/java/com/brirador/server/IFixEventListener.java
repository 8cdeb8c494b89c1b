package com.brirador.server;

/**
 * Told when the FIX engine starts and completes the end of day of a session.
 */
public interface IFixEventListener {

	void endOfDayStarted(EndOfDayEvent endOfDayEvent);

	void endOfDayCompleted(EndOfDayEvent endOfDayEvent);
}
