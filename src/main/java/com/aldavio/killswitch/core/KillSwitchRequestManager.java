package com.aldavio.killswitch.core;

import com.aldavio.killswitch.data.KillSwitchStatus;
import com.aldavio.killswitch.data.RequestInfo;

/**
 * The kill switch: cancels open orders, halts or resumes outbound activity, or both at once
 * (panic). The basket server keeps it; clients call it through the server by its id
 * KILL_SWITCH_MANAGER.
 */
public interface KillSwitchRequestManager {

	public KillSwitchStatus getStatus();

	public void cancelOpenBuyOrders(RequestInfo requestinfo);

	public void cancelOpenSellOrders(RequestInfo requestinfo);

	public void cancelAllOpenOrders(RequestInfo requestinfo);

	public void suspendOutBoundActivity(RequestInfo requestinfo);

	public void resumeOutBoundActivity(RequestInfo requestinfo);

	public void panic(RequestInfo requestinfo);
}
