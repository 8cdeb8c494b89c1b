/*
 * Forwards kill switch requests from a client process to a server-side KillSwitchRequestManager,
 * which is fetched once as a remote object when the singleton is built. It also keeps a local copy
 * of the server's status, which updateStatus keeps current. The suspend and resume calls check
 * that cached copy under its lock and forward only when the cached outbound state differs from the
 * one requested, so whether a request reaches the server depends on how current the cache is. The
 * cancel and panic calls always forward.
 */
package com.aldavio.killswitch.core;

import com.brirador.utils.Log;
import com.aldavio.io.RemoteObjectSource;
import com.aldavio.killswitch.data.RequestInfo;
import com.aldavio.killswitch.data.StatusKey;

import java.io.Serializable;
import java.util.Map;

/**
 * This class is a proxy for the Sever Side KillSwitch Implementation. All the Clients should call the APIs of this
 * class which will forward the request to the Server.
 * 
 */
public class KillSwitchClient extends AbstractKillSwitchManager {

	private final String CLASSNAME = KillSwitchClient.class.getName();
	private KillSwitchRequestManager serverSideImpl = null;

	private static final class INSTANCE_HOLDER {
		private static final KillSwitchClient INSTANCE = new KillSwitchClient();
	}

	private KillSwitchClient() {
		// Runs once, on the first getInstance call, because the holder class is initialized
		// lazily; the cache starts as the server's current status.
		serverSideImpl = (KillSwitchRequestManager) RemoteObjectSource.getRemoteObject("KILL_SWITCH_MANAGER", KillSwitchRequestManager.class);
		cachedStatus = serverSideImpl.getStatus();
	}

	public static KillSwitchClient getInstance() {
		return INSTANCE_HOLDER.INSTANCE;
	}

	/*
	 * Applies the given updates to the cached status.
	 */
	@Override
	protected void updateStatus(Map<StatusKey, Serializable> updateMap) {
		// Locks on the cached status object itself, the same monitor the suspend and resume checks
		// hold, so an update cannot fall between a check and its forward.
		synchronized(cachedStatus) {
			cachedStatus.setValues(updateMap, false);
		}
	}

	public void cancelOpenBuyOrders(RequestInfo requestinfo) {
		Log.notice(CLASSNAME, "cancelOpenBuyOrders", "User requesting to cancel all open buy orders");
		serverSideImpl.cancelOpenBuyOrders(requestinfo);
	}

	public void cancelOpenSellOrders(RequestInfo requestinfo) {
		Log.notice(CLASSNAME, "cancelOpenSellOrders", "User requesting to cancel all open sell orders");
		serverSideImpl.cancelOpenSellOrders(requestinfo);
	}

	public void cancelAllOpenOrders(RequestInfo requestinfo) {
		Log.notice(CLASSNAME, "cancelAllOpenOrders", "User requesting to cancel all open orders");
		serverSideImpl.cancelAllOpenOrders(requestinfo);
	}

	public void suspendOutBoundActivity(RequestInfo requestinfo) {
		// The remote call is made while this lock is held, so a concurrent updateStatus waits
		// until the server call returns.
		synchronized(cachedStatus) {
			if (cachedStatus.allowOutboundActitivity()) {
				Log.notice(CLASSNAME, "stopOutBoundActivity", "User requesting to stop outbound activity");
				serverSideImpl.suspendOutBoundActivity(requestinfo);
			} else {
				Log.notice(CLASSNAME, "resumeOutboundActivity",
						"Ignoring request to stop outbound activity as its already in halt state");
			}
		}
	}

	public void resumeOutBoundActivity(RequestInfo requestinfo) {
		synchronized(cachedStatus) {
			if (!cachedStatus.allowOutboundActitivity()) {
				Log.notice(CLASSNAME, "resumeOutboundActivity", "User requesting to resume outbound activity");
				serverSideImpl.resumeOutBoundActivity(requestinfo);
			} else {
				Log.notice(CLASSNAME, "resumeOutboundActivity",
						"Ignoring request to resume outbound activity as its already in trading state");
			}
		}
	}

	@Override
	public void panic(RequestInfo requestinfo) {
		Log.notice(CLASSNAME, "resumeOutboundActivity", "User requesting to enable panic mode.");
		serverSideImpl.panic(requestinfo);
	}
}
