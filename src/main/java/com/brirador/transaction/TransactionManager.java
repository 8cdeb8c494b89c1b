package com.brirador.transaction;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;

/**
 * The work a client has under way on its trade database. Each trade-database call commits on its
 * own; what may still wait is the messages received and queued on the notifier. At shutdown
 * they are delivered, then the trade database's connection is closed.
 */
public final class TransactionManager {

	private static final String CLASSNAME = "TransactionManager";

	private static final TransactionManager singleton = new TransactionManager();

	private TransactionManager() {
	}

	public static TransactionManager getInstance() {
		return singleton;
	}

	public void shutdown() throws Exception {
		ZConnection zconn = ZConnection.getInstance();
		Log.notice(CLASSNAME, "shutdown", "Messages in queue: " + zconn.getNotifier().messageCount());
		zconn.getNotifier().processAll();
		zconn.getTradeStore().resetConnection();
		Log.notice(CLASSNAME, "shutdown", "Trade database closed.");
	}
}
