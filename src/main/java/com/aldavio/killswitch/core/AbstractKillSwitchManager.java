package com.aldavio.killswitch.core;

import com.brirador.basketserver.ClientSideProcessor;
import com.brirador.utils.ObjectListener;
import com.aldavio.killswitch.data.KillSwitchStatus;
import com.aldavio.killswitch.data.RequestInfo;
import com.aldavio.killswitch.data.StatusKey;

import java.io.Serializable;
import java.util.Map;

/**
 * The kill switch as a process sees it: the server that acts, or a client that forwards. Both
 * keep the status; a client keeps its copy current from the updates the server pushes.
 */
public abstract class AbstractKillSwitchManager implements KillSwitchRequestManager {

	protected KillSwitchStatus cachedStatus;

	/** Takes the statuses the server pushes to every client (PublisherUtil.sendStatusUpdate). */
	protected AbstractKillSwitchManager() {
		ClientSideProcessor.getInstance().addObjectListener(new ObjectListener() {
			public void handleObject(Object object) {
				if (object instanceof KillSwitchStatus && cachedStatus != null) {
					updateStatus(((KillSwitchStatus) object).getMap());
				}
			}
		});
	}

	public KillSwitchStatus getStatus() {
		return cachedStatus;
	}

	public abstract void cancelOpenBuyOrders(RequestInfo requestinfo);

	public abstract void cancelOpenSellOrders(RequestInfo requestinfo);

	public abstract void cancelAllOpenOrders(RequestInfo requestinfo);

	public abstract void suspendOutBoundActivity(RequestInfo requestinfo);

	public abstract void resumeOutBoundActivity(RequestInfo requestinfo);

	public abstract void panic(RequestInfo requestinfo);

	/** Takes a status update pushed by the server; the server itself has nothing to take. */
	protected void updateStatus(Map<StatusKey, Serializable> updateMap) {
	}
}
