package com.aldavio.utils.messages;

import java.io.Serializable;
import java.util.Date;

/**
 * How far the trade monitor has written a flat file to the database, and its ping status (0 ok,
 * 1 error, 2 SQL error, 3 no connection to the trade monitor).
 */
public class FlatFilePointer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final long filePointer;
	private final Date lastModified;
	private final int pingStatus;

	public FlatFilePointer(String fileName, long filePointer, Date lastModified, int pingStatus) {
		this.fileName = fileName;
		this.filePointer = filePointer;
		this.lastModified = lastModified;
		this.pingStatus = pingStatus;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFilePointer() {
		return filePointer;
	}

	public int getPingStatus() {
		return pingStatus;
	}

	public String toString() {
		return "FlatFilePointer[" + fileName + " at " + filePointer + ", status " + pingStatus + "]";
	}
}
