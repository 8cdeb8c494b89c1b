package com.aldavio.base;

/**
 * Which program this process is, set by its main at start.
 */
public class AldavioProcess {
	public enum ProcessCode {
		APP_SERVER, BASKET_SERVER, FACELESS_CLIENT, STRATEGY_SERVER, TRADE_MONITOR
	}

	private static final AldavioProcess INSTANCE = new AldavioProcess();

	private volatile ProcessCode processCode;

	private AldavioProcess() {
	}

	public static AldavioProcess getInstance() {
		return INSTANCE;
	}

	public void setProcessCode(ProcessCode processCode) {
		this.processCode = processCode;
	}

	/** Null until the process's main sets it. */
	public ProcessCode getProcessCode() {
		return processCode;
	}

	public boolean isBasketServer() {
		return processCode == ProcessCode.BASKET_SERVER;
	}

	public boolean isStrategyServer() {
		return processCode == ProcessCode.STRATEGY_SERVER;
	}
}
