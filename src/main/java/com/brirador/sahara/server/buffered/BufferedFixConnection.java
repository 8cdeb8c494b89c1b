/*
 * Wraps another IFixConnection, named by the buffered_fix_con_classname property, and buffers
 * outgoing messages for each sender/target CompID pair. Pairs whose session is queued in the
 * engine map to the shared NO_QUEUE marker and go straight through. For any other pair, the first
 * message creates a queue and a daemon QueueThread, which resends the head message every 1.5 s
 * until the wrapped connection accepts it. The other calls delegate to the wrapped connection.
 * shutdown() asks each thread to drain its queue and waits on threadList until each thread has
 * removed itself, then shuts the wrapped connection down.
 */
package com.brirador.sahara.server.buffered;

import com.brirador.message.Message;
import com.brirador.server.CompIDPair;
import com.brirador.server.FixConnectionConfig;
import com.brirador.server.FixEngineException;
import com.brirador.server.IFixConnection;
import com.brirador.server.IFixEventListener;
import com.brirador.server.IFixStatusController;
import com.brirador.utils.BlockingQueue;
import com.brirador.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BufferedFixConnection implements IFixConnection {
	private static final long ATTEMPT_RESEND_DELAY = 1500; // 1.5s
	/**
	 * Sentinel compared by identity in sendMessage; nothing is ever enqueued on it and no thread
	 * is started for it.
	 */
	private static final BlockingQueue NO_QUEUE = new BlockingQueue();

	/**
	 * Delivers one pair's queue in order; a message is dequeued only after send() succeeds, so a
	 * failing head is retried rather than skipped.
	 */
	private class QueueThread extends Thread {
		private BlockingQueue queue;
		private volatile boolean isRunning = true;

		public QueueThread(BlockingQueue queue) {
			this.queue = queue;
		}

		public void run() {
			Message message = (Message) queue.top();
			int terminateCount = 3; // failed attempts allowed once the thread
									// has been asked to stop

			while (message != null && terminateCount > 0) {
				if (send(message)) {
					queue.dequeue();
					// After kill(), the thread leaves as soon as its queue is empty instead of
					// waiting for new messages.
					if (!isRunning && queue.size() == 0)
						break;
					message = (Message) queue.top();
				} else {
					// While running, retries never stop. After kill() with messages pending, the
					// thread keeps draining while sends succeed and exits once the queue is empty
					// or after three failed attempts.
					if (!isRunning) {
						if (--terminateCount == 0)
							Log.error("BufferedFixConnection",
									"run",
									"Unable to publish some queued messages because FIX is down or destination is down.");
					}

					// A retried message is marked as a possible resend, and the flag stays set on
					// later attempts.
					message.setPossResend("Y");
					try {
						sleep(ATTEMPT_RESEND_DELAY);
					} catch (InterruptedException ie) {
					}
				}
			}

			// Reached with messages left when top() yields null or three post-kill attempts fail.
			if (queue.size() > 0) {
				Log.notice("BufferedFixConnection", "run",
						"Unable to publish buffered messages.");
			}

			// Removing itself and notifying wakes shutdown(), which waits until threadList is
			// empty.
			synchronized (threadList) {
				threadList.remove(this);
				threadList.notifyAll();
			}
		}

		/**
		 * With an empty queue the thread is dropped from threadList at once, so shutdown() does
		 * not wait for it; otherwise run() drops it when it finishes.
		 */
		public void kill() {
			isRunning = false;
			if (queue.size() == 0) {
				synchronized (threadList) {
					threadList.remove(this);
					threadList.notifyAll();
				}
			}
			else {
				isRunning = false;
			}
		}
	}

	private IFixConnection fixConnection;
	/**
	 * Two levels: trimmed, lower-cased local CompID mapping to a map from remote CompID to queue;
	 * HashMap keeps a null CompID as a null key.
	 */
	private Map queueMap = new HashMap();
	/**
	 * Also the monitor that shutdown() waits on and the threads notify.
	 */
	private List threadList = Collections.synchronizedList(new ArrayList());
	/**
	 * Makes a second shutdown() call return at once.
	 */
	private boolean isStopped;

	private void addNoQueue(FixConnectionConfig.Session session) {
		String localCompID = session.getLocalCompId();
		String remoteCompID = session.getRemoteCompId();

		// Same normalisation as getQueue, so a session " SENDER " and a message from "sender"
		// reach the same entry.
		if (localCompID != null)
			localCompID = localCompID.toLowerCase().trim();

		if (remoteCompID != null)
			remoteCompID = remoteCompID.toLowerCase().trim();

		Map map = (Map) queueMap.get(localCompID);
		if (map == null) {
			map = new HashMap();
			queueMap.put(localCompID, map);
		}

		map.put(remoteCompID, NO_QUEUE);
	}

	private BlockingQueue getQueue(Message message) {
		String localCompID = message.getSenderCompID();
		String remoteCompID = message.getTargetCompID();

		if (localCompID != null)
			localCompID = localCompID.toLowerCase().trim();

		if (remoteCompID != null)
			remoteCompID = remoteCompID.toLowerCase().trim();

		Map map = (Map) queueMap.get(localCompID);
		if (map == null) {
			map = new HashMap();
			queueMap.put(localCompID, map);
		}

		// The first message for an unseen pair creates its queue and starts its sending thread;
		// sendMessage is synchronized, so two threads cannot be started for one pair.
		BlockingQueue queue = (BlockingQueue) map.get(remoteCompID);
		if (queue == null) {
			queue = new BlockingQueue();
			map.put(remoteCompID, queue);

			QueueThread thread = new QueueThread(queue);
			threadList.add(thread);
			thread.setDaemon(true);
			thread.start();
		}

		return queue;
	}

	/**
	 * Any Throwable counts as a failed send, so the queue thread retries instead of dying.
	 */
	private boolean send(Message message) {
		try {
			return fixConnection.sendMessage(message);
		} catch (Throwable t) {
			return false;
		}
	}

	public void init(FixConnectionConfig fixConnectionConfig) {
		Properties properties = fixConnectionConfig.getProperties();
		Iterator it = fixConnectionConfig.getSessionList().iterator();
		while (it.hasNext()) {
			FixConnectionConfig.Session session = (FixConnectionConfig.Session) it
					.next();
			// Only sessions that are queued in the engine become pass-through; every other
			// pair is buffered here.
			if (session.isQueueInFixEngine() == true)
				addNoQueue(session);
		}

		// Without this property init returns early, and no wrapped connection is created.
		String fixConClassName = properties
				.getProperty("buffered_fix_con_classname");
		if (fixConClassName == null) {
			Log
					.error(
							"BufferedFixConnection",
							"init",
							"BUFFERED_FIX_CON_CLASSNAME is a required property. Set it to  the driver to be buffered.");
			return;
		}

		try {
			// Errors loading or initialising the wrapped class are logged, not thrown.
			fixConnection = (IFixConnection) Class.forName(fixConClassName)
					.newInstance();
			fixConnection.init(fixConnectionConfig);
		} catch (Throwable t) {
			Log.error("BufferedFixConnection", "init", t);
		}
	}

	public void connectTarget(String localCompID, String remoteCompID) {
		fixConnection.connectTarget(localCompID, remoteCompID);
	}

	public void disconnectTarget(String localCompID, String remoteCompID) {
		fixConnection.disconnectTarget(localCompID, remoteCompID);
	}

	public void endOfDay(String localCompID, String remoteCompID)
			throws FixEngineException {
		fixConnection.endOfDay(localCompID, remoteCompID);
	}

	public void getMessageSeqNo(String localCompID, String remoteCompID,
			int msgseqno[]) throws FixEngineException {
		fixConnection.getMessageSeqNo(localCompID, remoteCompID, msgseqno);
	}

	/**
	 * Buffered pairs get true on enqueue, meaning accepted, not yet sent; pass-through pairs get
	 * the wrapped result and exceptions directly.
	 */
	public synchronized boolean sendMessage(Message message)
			throws FixEngineException {
		BlockingQueue queue = getQueue(message);
		if (queue == NO_QUEUE) {
			return fixConnection.sendMessage(message);
		} else {
			queue.enqueue(message);
			return true;
		}
	}

	public void setInboundMessageSeqNo(String localCompID,
			String remoteCompID, int inbound) throws FixEngineException {
		fixConnection.setInboundMessageSeqNo(localCompID, remoteCompID, inbound);
	}

	public void setOutboundMessageSeqNo(String localCompID,
			String remoteCompID, int outbound) throws FixEngineException {
		fixConnection.setOutboundMessageSeqNo(localCompID, remoteCompID,
				outbound);
	}

	public synchronized void shutdown() {
		if (isStopped)
			return;

		Log.notice("BufferedFixConnection", "shutdown",
				"Publishing queued messages.");

		synchronized (threadList) {
			// kill() may remove the thread from threadList, so a copy is walked.
			for (Object thread : threadList.toArray()) {
				((QueueThread) thread).kill();
			}

			// wait for all threads to complete
			while (threadList.size() > 0) {
				// Loops because each wakeup comes from a single thread finishing while others may
				// still run.
				try {
					threadList.wait();
				} catch (InterruptedException ie) {
				}
			}
		}

		Log.notice("BufferedFixConnection", "shutdown",
				"Completed publishing remaining messages.");

		// Null when init stopped before creating the wrapped connection.
		if (fixConnection != null)
			fixConnection.shutdown();

		isStopped = true;
	}

	public void requestStatusUpdate() {
		fixConnection.requestStatusUpdate();
	}

	public void setFixEventListener(IFixEventListener fixEventListener) {
		fixConnection.setFixEventListener(fixEventListener);
	}

	public void addStatusController(CompIDPair compIDPair,
			IFixStatusController statusController) {
		fixConnection.addStatusController(compIDPair, statusController);
	}

	public void removeStatusController(CompIDPair compIDPair) {
		fixConnection.removeStatusController(compIDPair);
	}
}
