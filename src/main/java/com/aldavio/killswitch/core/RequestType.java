package com.aldavio.killswitch.core;

/**
 * The kill switch requests, as told to the clients with each notice.
 */
public enum RequestType {
	CancelAllOpen, CancelOpenBuy, CancelOpenSell, SuspendOutBoundActivity, ResumeOutBoundActivity, Panic
}
