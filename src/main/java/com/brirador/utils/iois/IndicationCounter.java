package com.brirador.utils.iois;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts of indications of interest by summary key, kept also for indications that are not
 * cached in the indication store.
 */
public final class IndicationCounter {

	private static final IndicationCounter GLOBAL = new IndicationCounter();

	private final Map<String, Integer> summary = new HashMap<String, Integer>();

	private IndicationCounter() {
	}

	public static IndicationCounter getGlobalCount() {
		return GLOBAL;
	}

	/** The counts: a copy, or the counter's own map (copy false) for callers to change. */
	public Map<String, Integer> getIOISummary(boolean copy) {
		synchronized (summary) {
			return copy ? new HashMap<String, Integer>(summary) : summary;
		}
	}

	public void cleanIOISummary() {
		synchronized (summary) {
			summary.clear();
		}
	}
}
