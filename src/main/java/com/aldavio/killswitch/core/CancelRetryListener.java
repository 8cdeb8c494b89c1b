package com.aldavio.killswitch.core;

import com.brirador.base.Ticket;
import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.MessageListenerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for cancel rejects and executions of the tickets the kill switch requested to cancel. Rejected cancels are
 * retried up to a maximum count, and tickets are dropped from tracking once they are cancelled.
 * 
 */
class CancelRetryListener extends MessageListenerAdapter {

	// Cancel retry count for each ticket
	Map<String, Integer> cancelRetryCount = new HashMap<String, Integer>();
	// Max cancel retry
	int MAX_CANCEL_RETRY_COUNT = 3;
	final KillSwitchServer server;

	CancelRetryListener(KillSwitchServer server) {
		this.server = server;
	}

	public void handleOrderCancelReject(final CancelReject message) {
		// Exits early while the kill switch has nothing in flight. Only tracked tickets are
		// retried.
		if (server.cancelReqTickets.isEmpty()) {
			return;
		}
		final String ticketID = message.getTicketID();
		if (server.cancelReqTickets.contains(ticketID)) {
			initiateCancel(ticketID, message);
		}
	}

	private void initiateCancel(final String ticketID, final CancelReject message) {
		server.CANCEL_REQUESTS_EXECUTOR_SERVICE.execute(new Runnable() {

			@Override
			public void run() {
				// The count map is touched only on the single cancel thread. The first reject
				// records 1. With MAX_CANCEL_RETRY_COUNT 3, a ticket gets its initial cancel plus
				// up to 3 retries, and the next reject stamps the reason and ends tracking.
				if (cancelRetryCount.containsKey(ticketID)) {
					int noOfRetries = cancelRetryCount.get(ticketID);
					if (noOfRetries < MAX_CANCEL_RETRY_COUNT) {
						tryCancel(ticketID, ++noOfRetries, message);
					} else {
						server.stampRejectReason(message);
						Log.error(server.CLASSNAME, "handleOrderCancelReject", "Tried to cancel ticekt ID: " + ticketID + " for "
								+ MAX_CANCEL_RETRY_COUNT + " but received the rejects, so ignoring this ticket.");
						cancelRetryCount.remove(ticketID);
						server.cancelReqTickets.remove(ticketID);
					}
				} else {
					tryCancel(ticketID, 1, message);
				}
			}
		});
	}

	final void tryCancel(final String ticketID, int noOfRetries, final CancelReject message) {
		// Recorded before trying, so a throwing cancel that re-queues below still moves toward the
		// limit.
		cancelRetryCount.put(ticketID, noOfRetries);
		Ticket ticket = ZConnection.getTicketStore().get(ticketID);
		Log.notice(server.CLASSNAME, "handleExecution", "Retrying to cancel ticekt ID: " + ticketID);
		String user_level = server.grantSuperUserPrivileges();
		try {
			// Before cancel check if its valid to cancel, if not then remove the ticket from map
			if (server.isTicketCancellable(ticket, true)) {
				ticket.cancel();
			} else {
				cancelRetryCount.remove(ticketID);
				server.cancelReqTickets.remove(ticketID);
			}

		} catch (final Throwable e) {
			String msg = "Kill Switch failed sending cancel request for ticket id: " + ticketID + " " + e.getMessage();
			Log.error(server.CLASSNAME, "cancel", msg, e);
			// Re-queued as if rejected again. The recorded count bounds these attempts.
			initiateCancel(ticketID, message);
			return;
		} finally {
			// The level is restored whether the cancel was sent, skipped or threw.
			if (user_level != null) {
				server.revertUserLevel(user_level);
			}
		}
	}

	public void handleExecution(final Execution message) {
		if (server.cancelReqTickets.isEmpty()) {
			return;
		}
		final String ticketID = message.getTicketID();
		if (server.cancelReqTickets.contains(ticketID)) {
			if (message.isNew()) {
				// "4" is the FIX value for Canceled in both OrdStatus and ExecType
				boolean isCancelled = ("4".equals(message.getOrdStatus()) || "4".equals(message
						.getExecType())) ? true : false;
				// Only a cancel report ends tracking. Fills and other reports leave the ticket
				// tracked.
				if (isCancelled) {
					server.cancelReqTickets.remove(ticketID);
				}
			}
		}
	}
}
