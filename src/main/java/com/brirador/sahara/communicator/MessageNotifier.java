package com.brirador.sahara.communicator;

import com.brirador.utils.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Delivers the notifications of received messages one at a time, in the order they came, on its
 * own thread. A notification changes one part of the server's state: a basket, the inbox, the
 * IOIs, the allocations or the unsolicited messages. While a part is blocked (a snapshot of it is
 * being sent), the notifications wait; a part can be blocked only while no notification of it is
 * being delivered and no one else has blocked it.
 */
public class MessageNotifier implements Runnable {

	public enum Kind {
		BASKET, INBOX, IOI, ALLOCATION, UNSOLICITED
	}

	private static class Notification {
		final Object part;
		final Runnable task;

		Notification(Object part, Runnable task) {
			this.part = part;
			this.task = task;
		}
	}

	private final LinkedList<Notification> queue = new LinkedList<Notification>();
	private final Set<Object> blockedParts = new HashSet<Object>();
	private Object busyPart;
	private Thread thread;

	/**
	 * Queues the notification of a message for the part it changes; basketID names the basket
	 * of kind BASKET and is ignored otherwise.
	 */
	public synchronized void addMessage(Kind kind, String basketID, Runnable notification) {
		queue.addLast(new Notification(kind == Kind.BASKET ? (Object) basketID : kind, notification));
		notifyAll();
	}

	/** Starts the delivering thread, once. */
	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this, "MessageNotifier");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized int messageCount() {
		return queue.size();
	}

	/** Delivers every queued notification on the calling thread, blocked parts included. */
	public void processAll() {
		while (true) {
			Notification notification;
			synchronized (this) {
				if (queue.isEmpty()) {
					return;
				}
				notification = queue.removeFirst();
			}
			deliver(notification);
		}
	}

	public void run() {
		while (true) {
			Notification notification;
			synchronized (this) {
				while (queue.isEmpty() || blockedParts.contains(queue.getFirst().part)) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				notification = queue.removeFirst();
				busyPart = notification.part;
			}
			try {
				deliver(notification);
			} finally {
				synchronized (this) {
					busyPart = null;
					notifyAll();
				}
			}
		}
	}

	private void deliver(Notification notification) {
		try {
			notification.task.run();
		} catch (Throwable t) {
			Log.error("MessageNotifier", "deliver", t);
		}
	}

	private synchronized boolean block(Object part) {
		if (part.equals(busyPart) || blockedParts.contains(part)) {
			return false;
		}
		blockedParts.add(part);
		return true;
	}

	private synchronized void unblock(Object part) {
		blockedParts.remove(part);
		notifyAll();
	}

	public boolean blockBasketMessages(String basketID) {
		return block(basketID);
	}

	public void unblockBasketMessages(String basketID) {
		unblock(basketID);
	}

	public boolean blockInboxMessages() {
		return block(Kind.INBOX);
	}

	public void unblockInboxMessages() {
		unblock(Kind.INBOX);
	}

	public boolean blockIOIMessages() {
		return block(Kind.IOI);
	}

	public void unblockIOIMessages() {
		unblock(Kind.IOI);
	}

	public boolean blockAllocationMessages() {
		return block(Kind.ALLOCATION);
	}

	public void unblockAllocationMessages() {
		unblock(Kind.ALLOCATION);
	}

	public boolean blockUnsolicitedMessages() {
		return block(Kind.UNSOLICITED);
	}

	public void unblockUnsolicitedMessages() {
		unblock(Kind.UNSOLICITED);
	}
}
