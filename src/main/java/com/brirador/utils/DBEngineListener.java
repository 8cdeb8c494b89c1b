package com.brirador.utils;

import com.brirador.neuron.client.StatusInfo;

/**
 * Hears of the trade database (see {@link IDBServerAdapter#registerListener}): each error of a
 * database call, and each change of the database's state, down or back up.
 */
public interface DBEngineListener {

	public void exceptionThrown(DBEngineEvent e);

	public void onDBEngineStatusEvent(StatusInfo statusInfo);
}
