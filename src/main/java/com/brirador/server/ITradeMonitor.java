package com.brirador.server;

import com.aldavio.utils.messages.FlatFilePointer;

import java.rmi.Remote;
import java.util.Map;

/**
 * The trade monitor as the basket server calls it, over RMI (TradeMonitor) or in its own process
 * (EmbeddedTradeMonitor).
 */
public interface ITradeMonitor extends Remote {
	/**
	 * Replays the flat files of SQL into the trade database; does not return.
	 */
	public void launch() throws Exception;

	/**
	 * Blocks until what has been read of the flat files is committed.
	 */
	public void moveRemainingFlatFileToDatabase() throws Exception;

	/**
	 * The flat file being replayed, the pointer last committed to the database, and the status.
	 */
	public FlatFilePointer pingStatus() throws Exception;

	/**
	 * The status: 0 ok, 1 error, 2 SQL error.
	 */
	public int ping() throws Exception;

	public String getErrorMessage() throws Exception;

	public String getOKMessage() throws Exception;

	public String getResourceValidatorXML() throws Exception;

	public Map getSystemHealthStatusMessageMap() throws Exception;
}
