package com.brirador.utils.unsolicitedfills;

import com.brirador.message.DKTrade;
import com.brirador.message.Execution;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The executions received for no known order, and the DK trades sent to refuse them.
 */
public interface IUnsolicitedMessageCollection {

	void addExecution(List<Execution> executions);

	void removeExecution(List<Execution> executions);

	Collection<Execution> values();

	int size();

	void addOutboundDKTrade(DKTrade dkTrade);

	/** The DK trades sent, by the ExecID they refuse. */
	Map<String, DKTrade> getOutboundDKTrades();
}
