package com.brirador.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sequence number of the last message received on each FIX session, by local and remote comp
 * ID. The FIX drivers tell the engine from it where to resume.
 */
public final class MessageSequenceNumberTable {

	/** One session's last inbound sequence number. */
	public static class Row implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String localCompID;
		private final String remoteCompID;
		private final long msgSeqNo;

		protected Row(String localCompID, String remoteCompID, long msgSeqNo) {
			this.localCompID = localCompID;
			this.remoteCompID = remoteCompID;
			this.msgSeqNo = msgSeqNo;
		}

		public String getLocalCompID() {
			return localCompID;
		}

		public String getRemoteCompID() {
			return remoteCompID;
		}

		public long getMsgSeqNo() {
			return msgSeqNo;
		}
	}

	private static final MessageSequenceNumberTable SINGLETON = new MessageSequenceNumberTable();

	private final Map<CompIDPair, Long> numbers = new LinkedHashMap<CompIDPair, Long>();

	private MessageSequenceNumberTable() {
	}

	public static MessageSequenceNumberTable getInstance() {
		return SINGLETON;
	}

	/** The last sequence number received on the session, 0 if none. */
	public synchronized long getMessageSequenceNumber(String localCompID, String remoteCompID) {
		Long number = numbers.get(new CompIDPair(localCompID, remoteCompID));
		return number == null ? 0 : number.longValue();
	}

	public synchronized void setMessageSequenceNumber(String localCompID, String remoteCompID, long msgSeqNo) {
		numbers.put(new CompIDPair(localCompID, remoteCompID), Long.valueOf(msgSeqNo));
	}

	/** The rows as they are now; later changes do not reach the iterator. */
	public synchronized Iterator<Row> iterator() {
		List<Row> rows = new ArrayList<Row>(numbers.size());
		for (Map.Entry<CompIDPair, Long> e : numbers.entrySet()) {
			rows.add(new Row(e.getKey().getLocalCompID(), e.getKey().getRemoteCompID(), e.getValue().longValue()));
		}
		return rows.iterator();
	}
}
