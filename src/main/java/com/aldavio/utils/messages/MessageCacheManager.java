package com.aldavio.utils.messages;

import com.brirador.utils.Log;

/**
 * The basket server's message cache: it follows how far the trade monitor has committed the
 * flat file to the database, as the trade monitor heartbeat reports it.
 */
public enum MessageCacheManager {
	INSTANCE;

	private static final String CLASSNAME = MessageCacheManager.class.getName();

	private volatile FlatFilePointer dbCommitFlatFilePointer;

	public void start() {
		Log.notice(CLASSNAME, "start", "Message cache manager started.");
	}

	/**
	 * Keeps the latest pointer; a change of ping status is logged.
	 */
	public void setDBCommitFlatFilePointer(FlatFilePointer flatFilePointer) {
		FlatFilePointer previous = dbCommitFlatFilePointer;
		dbCommitFlatFilePointer = flatFilePointer;
		if (previous == null || previous.getPingStatus() != flatFilePointer.getPingStatus()) {
			Log.notice(CLASSNAME, "setDBCommitFlatFilePointer", "Trade monitor database commit: " + flatFilePointer + ".");
		}
	}
}
