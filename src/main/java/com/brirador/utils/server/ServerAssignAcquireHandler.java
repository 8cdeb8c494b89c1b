package com.brirador.utils.server;

import com.brirador.base.Basket;
import com.brirador.base.EditBSS;
import com.brirador.utils.Log;

/**
 * ServerAssignAcquireHandler class orchestrates processing symbol
 * assignments and acquisitions for server module.
 */
public class ServerAssignAcquireHandler extends AbstractAssignAcquireHandler
{

	/**
	 * Log information about symbols locked/unlocked for a give subscriber
	 * 
	 * @param subid
	 *            The subscriber id
	 * @param b
	 *            The locked basket
	 * @param editBSS
	 *            List of BSS fields
	 */
	public void logAssignAcquireInfo(final String subid, final Basket b, final EditBSS[] editBSS)
	{
		// The message is built by the parent handler; when it returns null, nothing is logged.
		String message = this.getAssignAcquireInfo(subid, b, editBSS);
		if(message != null)
		{
			Log.notice("AssignAcquire", "symbolsAcquired", message);
		}
	}

}
