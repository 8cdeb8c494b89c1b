/*
 * Keeps the unsolicited executions and the outbound DK trades in two insertion-ordered maps keyed
 * by ExecID, all guarded by the object's own lock. values and getOutboundDKTrades hand back copies
 * taken under that lock.
 */
package com.brirador.utils.unsolicitedfills;

import com.brirador.message.DKTrade;
import com.brirador.message.Execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The unsolicited executions by ExecID, in the order received, and the DK trades sent for them.
 * Callers synchronize on the collection to walk it.
 */
public class UnsolicitedMessageCollection implements IUnsolicitedMessageCollection {

	private final Map<String, Execution> executions = new LinkedHashMap<String, Execution>();
	private final Map<String, DKTrade> outboundDKTrades = new LinkedHashMap<String, DKTrade>();

	public synchronized void addExecution(List<Execution> added) {
		for (Execution execution : added) {
			// An execution whose ExecID is already held replaces the old one but keeps its place
			// in the order.
			executions.put(execution.ExecID, execution);
		}
	}

	public synchronized void removeExecution(List<Execution> removed) {
		for (Execution execution : removed) {
			// Only the ExecID matters here; an ExecID not held is ignored.
			executions.remove(execution.ExecID);
		}
	}

	public synchronized Collection<Execution> values() {
		return new ArrayList<Execution>(executions.values());
	}

	public synchronized int size() {
		return executions.size();
	}

	public synchronized void addOutboundDKTrade(DKTrade dkTrade) {
		// A later DK trade for the same ExecID replaces the earlier one.
		outboundDKTrades.put(dkTrade.getExecID(), dkTrade);
	}

	public synchronized Map<String, DKTrade> getOutboundDKTrades() {
		return new LinkedHashMap<String, DKTrade>(outboundDKTrades);
	}
}
