/*
 * Carries out kill switch requests in the server process: halting and resuming outbound activity,
 * cancelling open tickets by side, and panic, which does both. The outbound flag is kept in a
 * volatile field and copied into the inherited cached status, which is saved through KillSwitchDAO
 * on a background thread and published to clients. Cancels filter the ticket store with
 * isTicketCancellable, send each cancel under temporarily raised user privileges, and record the
 * sent ticket IDs in cancelReqTickets. The registered CancelRetryListener reads that set to retry
 * rejected cancels on the single-thread executor and to drop tickets once they are cancelled. The
 * state-changing methods synchronize on the instance.
 */
package com.aldavio.killswitch.core;

import com.brirador.base.EditMessage;
import com.brirador.base.Ticket;
import com.brirador.message.CancelReject;
import com.brirador.message.Message;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.FilterableMap;
import com.brirador.utils.Log;
import com.brirador.utils.MapFilter;
import com.brirador.utils.MessageListener;
import com.brirador.zclasses.UserProfile;
import com.aldavio.killswitch.config.KillSwitchConfigDescriptorConfig;
import com.aldavio.killswitch.data.KillSwitchStatus;
import com.aldavio.killswitch.data.RequestInfo;
import com.aldavio.killswitch.data.StatusKey;
import com.aldavio.killswitch.utils.Constants;
import com.aldavio.killswitch.utils.PublisherUtil;
import com.aldavio.library.util.SimpleExecutorServices;
import com.aldavio.message.FixConstant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * This class have all the logics associated with the kill switch features.
 * 
 */
public class KillSwitchServer extends AbstractKillSwitchManager {

	private static final class INSTANCE_HOLDER {
		private static final KillSwitchServer INSTANCE = new KillSwitchServer();
	}

	/*
	 * The single thread executor service to cancel and re-try to cancel the tickets.
	 */
	final ExecutorService CANCEL_REQUESTS_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
	/**
	 * Insertion-ordered, synchronized set of ticket IDs with a cancel sent; cancel adds to it, and
	 * the listener reads and prunes it from message threads and the executor thread.
	 */
	Set<String> cancelReqTickets = Collections.synchronizedSet(new LinkedHashSet<String>());
	// Using the listener to retry in case of cancel rejects
	private final MessageListener LISTENER = new CancelRetryListener(this);

	final String CLASSNAME = KillSwitchServer.class.getName();
	/**
	 * Outbound flag on the server side; it is volatile so allowOutboundActivity can read it
	 * without the lock, while writes happen under synchronized(this) before the cached status is
	 * updated.
	 */
	private volatile boolean allowOutBoundActivity = true;
	/**
	 * Set only for a cancel-all and cleared in the finally block of cancel; it is checked before
	 * the lock is taken, so any cancel arriving during a cancel-all is turned away rather than
	 * queued.
	 */
	private volatile boolean cancelingAllOpen = false;

	private KillSwitchServer() {
		// A stored status takes precedence; otherwise a new one defaults to allowing outbound
		// activity.
		cachedStatus = KillSwitchDAO.getInstance().loadStatus();
		if (cachedStatus == null) {
			Log.notice(CLASSNAME, "constructor",
					"Unable to find/retrieve the status from DB. Defaulting the Outbound Activity Status to true");
			cachedStatus = new KillSwitchStatus();
			cachedStatus.setOutBoundActitivity(true);
		}
		allowOutBoundActivity = cachedStatus.allowOutboundActitivity();
		// Registered at construction, so cancel rejects and executions are seen for as long as the
		// singleton exists.
		ZConnection.getInstance().addMessageListener(LISTENER);
	}

	public static KillSwitchServer getInstance() {
		return INSTANCE_HOLDER.INSTANCE;
	}

	/*
	 * Cancel all the open Buy tickets
	 */
	@Override
	public void cancelOpenBuyOrders(RequestInfo requestinfo) {
		cancel(requestinfo, Constants.CancelType.BUY);
	}

	/*
	 * Cancel all the open Sell tickets
	 */
	@Override
	public void cancelOpenSellOrders(RequestInfo requestinfo) {
		cancel(requestinfo, Constants.CancelType.SELL);
	}

	/*
	 * Cancel all the open tickets
	 */
	@Override
	public void cancelAllOpenOrders(RequestInfo requestinfo) {
		cancel(requestinfo, Constants.CancelType.ALL);
	}

	/*
	 * Stop outbound activities
	 */
	@Override
	public void suspendOutBoundActivity(RequestInfo requestinfo) {
		suspendOutBoundActivity(requestinfo, false);
	}

	/*
	 * Resume outbound activities
	 */
	@Override
	public void resumeOutBoundActivity(RequestInfo requestinfo) {
		synchronized (this) {
			// Only a halted state switches back to trading; a repeated resume only messages the
			// requesting user, so no status is saved or published.
			if (!allowOutBoundActivity) {
				allowOutBoundActivity = true;
				Log.notice(CLASSNAME, "resumeOutBoundActivity",
						"Enabling outbound activity on request by user : " + requestinfo.getUserinfo());
				updateOutboundActivity(requestinfo, RequestType.ResumeOutBoundActivity);
			} else {
				PublisherUtil.sendMessage("Outbound activity is already in trading mode, so ignoring request",
						requestinfo.getUserinfo().getUserID());
			}
		}
	}

	/*
	 * Enable the panic mode which will stop the outbound activity and cancel all the open tickets
	 */
	public void panic(RequestInfo requestinfo) {
		synchronized (this) {
			Log.notice(CLASSNAME, "panic", "Panic mode turned on by request from user: " + requestinfo.getUserinfo());
			// Halt outbound activity first, then cancel all open orders
			suspendOutBoundActivity(requestinfo, true);
			// Both inner calls take this same reentrant monitor, so the halt and the cancel-all
			// run as one block that no resume or suspend can split; if activity was already
			// halted, the suspend step only messages the user and the cancel-all still runs.
			cancelAllOpenOrders(requestinfo);
		}
	}

	private void suspendOutBoundActivity(RequestInfo requestinfo, boolean panic) {
		synchronized (this) {
			if (allowOutBoundActivity) {
				allowOutBoundActivity = false;
				// In panic mode this log line is skipped because panic has already logged, and the
				// published request type is Panic instead of SuspendOutBoundActivity.
				if (!panic) {
					Log.notice(CLASSNAME, "suspendOutBoundActivity",
							"Halted outbound activity on request by user : " + requestinfo.getUserinfo());
				}
				updateOutboundActivity(requestinfo, panic ? RequestType.Panic : RequestType.SuspendOutBoundActivity);
			} else {
				PublisherUtil.sendMessage("Outbound activity is already halted, so ignoring request",
						requestinfo.getUserinfo().getUserID());
			}
		}
	}

	/*
	 * Core method which initiates the cancel requests associated with the all openTickets
	 */
	private void cancel(final RequestInfo requestinfo, Constants.CancelType type) {
		String user = requestinfo.getUserinfo().getUserID();
		// Checked before the monitor is taken, so a request that arrives while a cancel-all holds
		// the lock is rejected at once rather than waiting.
		if (cancelingAllOpen) {
			String message = "A cancel request is already in progress so ignoring this request";
			Log.notice(CLASSNAME, "cancel", message + " from user : " + requestinfo.getUserinfo() + " Cancel Type : " + type.name());
			PublisherUtil.sendMessage(message, user);
			return;
		}
		synchronized (this) {
			RequestType reqType = null;
			// Type codes are 0 for all, 1 for buys and 2 for sells, the same as in the filter in
			// getValidTickets; only code 0 sets cancelingAllOpen.
			switch (type.getType()) {
			case 0: // Cancel All
				cancelingAllOpen = true;
				reqType = RequestType.CancelAllOpen;
				Log.notice(CLASSNAME, "cancel", "Cancelling all open tickets on request from user " + requestinfo.getUserinfo().getUserID());
				break;
			case 1: // Cancel all Buys
				reqType = RequestType.CancelOpenBuy;
				Log.notice(CLASSNAME, "cancel", "Cancelling all open buy tickets on request from user " + requestinfo.getUserinfo().getUserID());
				break;
			case 2: // Cancel all Sells
				reqType = RequestType.CancelOpenSell;
				Log.notice(CLASSNAME, "cancel", "Cancelling all open sell tickets on request from user " + requestinfo.getUserinfo().getUserID());
				break;
			default:
				Log.error(CLASSNAME, "cancel", "Ignoring the Unknown cancel type request received request from user " + requestinfo.getUserinfo().getUserID());
			}
			try {
			// The filter already drops tickets that cannot be cancelled, but each ticket is
			// checked again just before cancel so that a ticket whose state changed after
			// filtering is skipped.
			FilterableMap ticketMap = getValidTickets(type);
			if (ticketMap.size() > 0) {
				// Clients get the full filtered ID list before any cancel goes out, including
				// tickets that the recheck later skips or whose cancel throws.
				PublisherUtil.sendCancelTicketsData(reqType, new ArrayList<String>(ticketMap.keySet()), user);
				// Returns the previous level only when privileges were raised; null means the user
				// was already a super user and there is nothing to revert.
				String user_level = grantSuperUserPrivileges();
				for (final Ticket ticket : ((Collection<Ticket>) ticketMap.values())) {
					try {
						if (isTicketCancellable(ticket, false)) {
							ticket.cancel();
							// Added only after cancel() returns, so a ticket whose cancel throws
							// is not tracked for retry; its failure text is stamped on the ticket
							// instead.
							cancelReqTickets.add(ticket.getID());
						}
					} catch (final Throwable e) {
						String message = "Failed cancelling ticket id: " + ticket.getID() + " " + e.getMessage();
						Log.error(CLASSNAME, "cancel", message, e);
						// Stamping is queued on the cancel executor instead of running inline, so
						// it runs on the same single thread as the retry work.
						CANCEL_REQUESTS_EXECUTOR_SERVICE.submit(new Runnable() {
							@Override
							public void run() {
								stampCancelFailureReason(ticket.getID(), e.getMessage());
							}

						});

					}
				}
				if (user_level != null) {
					revertUserLevel(user_level);
				}
				logTickets(reqType, new ArrayList<String>(ticketMap.keySet()), user);
			} else {
				PublisherUtil.sendMessage("No valid open tickets available to cancel", user);
			}
			} finally {
			// Cleared in finally so that an exception from filtering or publishing cannot leave
			// later cancel requests rejected.
			if (Constants.CancelType.ALL == type) {
				cancelingAllOpen = false;
			}
			}
		}
	}

	/*
	 * Create a filter to filter the valid open tickets based on cancel type
	 */
	private FilterableMap getValidTickets(final Constants.CancelType type) {
		MapFilter filter = new MapFilter() {

			@Override
			public boolean accept(Object object) {
				Ticket ticket = (Ticket) object;

				// Same checks as at send time, but without logging, because every ticket in the
				// store passes through this filter.
				if (!isTicketCancellable(ticket, false)) {
					return false;
				}

				switch (type.getType()) {
				case 0: // Cancel All
					return true;
				case 1: // Cancel all Buys
					if (ZOrder.isBuy(ticket.getSide())) {
						return true;
					}
					break;
				case 2: // Cancel all Sells
					// Any side that ZOrder.isBuy does not report as a buy counts as a sell here.
					if (!ZOrder.isBuy(ticket.getSide())) {
						return true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		};
		FilterableMap map = ZConnection.getTicketStore().filter(filter);
		return map;
	}

	/*
	 * Validates the whether the ticket is cancellable and returns true if its valid to cancel
	 */
	final boolean isTicketCancellable(Ticket ticket, boolean makeLogEntry) {
		// The checks run in a fixed order and the first failure decides the result; for example, a
		// ticket with a cancel already requested stops at the second check even if its destination
		// is also on the ignore list, and only that reason is logged.
		if (!ticket.isOpenOrder()) {
			if (makeLogEntry) {
				Log.notice(CLASSNAME, "isTicketCancellable", "Ticket ID: " + ticket.getID() + " cannot be cancelled as its not in open state");
			}
			return false;
		}

		if (ticket.isCancelRequested()) {
			if (makeLogEntry) {
				Log.notice(CLASSNAME, "isTicketCancellable",
						"Ticket ID: " + ticket.getID() + " cannot be cancelled as cancel is already requested");
			}
			return false;
		}

		if (ticket.isPendingAck()) {
			if (makeLogEntry) {
				Log.notice(CLASSNAME, "isTicketCancellable",
						"Ticket ID: " + ticket.getID() + " cannot be cancelled as acknowledgement is pending");
			}
			return false;
		}

		if (ticket.isReplaceRequested()) {
			if (makeLogEntry) {
				Log.notice(CLASSNAME, "isTicketCancellable", "Ticket ID: " + ticket.getID() + " cannot be cancelled as replace is requested.");
			}
			return false;
		}
		
		//Check if its configured in ignore list
		if (KillSwitchConfigDescriptorConfig.getInstance().isDestinationtoIgnore(ticket.getOrder().getDestinationName())){
			if (makeLogEntry) {
				Log.notice(CLASSNAME, "isTicketCancellable", "Ticket ID: " + ticket.getID() + " cannot be cancelled as destination is configured in ignore list.");
			}
			return false;
		}

		return true;
	}

	/*
	 * Updates the outbound Status
	 */
	private void updateOutboundActivity(RequestInfo requestinfo, RequestType type) {

		// Only the timestamp, the requesting user and the current outbound flag are merged into
		// the cached status.
		Map<StatusKey, Serializable> dataMap = new HashMap<StatusKey, Serializable>();
		dataMap.put(StatusKey.TIME_STAMP, new Date());
		dataMap.put(StatusKey.USER, requestinfo.getUserinfo().getUserID());

		dataMap.put(StatusKey.OUTBOUND_ACTIVITY, allowOutBoundActivity);
		// The cached status is also the lock that saveStatus and the client side use, so the save
		// thread sees a complete update.
		synchronized(cachedStatus) {
			cachedStatus.setValues(dataMap, false);
		}
		// Saving is asynchronous, so the status is published before it is known to be stored; a
		// failed save only sends a message to the user recorded in the status.
		saveStatus();
		PublisherUtil.sendStatusUpdate(type, getStatus());
	}

	/*
	 * perform saving the state of Outbound trading flag in DB
	 */
	private void saveStatus() {
		SimpleExecutorServices.runInNonEDT(new Runnable() {
			@Override
			public void run() {
				// Holding the cache lock during the save stops another update from changing the
				// object while it is written.
				synchronized (cachedStatus) {
					try {
						KillSwitchDAO.getInstance().save(cachedStatus);
					} catch (IllegalStateException e) {
						PublisherUtil.sendMessage("Unable to save the outbound activity status, so a restart brings back the status saved before",
								(String) cachedStatus.getMap().get(StatusKey.USER));
					}
				}
			}
		}, false);
	}

	/*
	 * Checks whether the logged in user has super user privileges, If not it will temporarily assign super user
	 * privileges and returns the current user level.
	 */
	final String grantSuperUserPrivileges() {
		UserProfile userProfile = ZConnection.getInstance().getUserProfile();
		if (!userProfile.isSuperUser()) {
			String user_level = userProfile.getUserLevel();
			Log.notice(CLASSNAME, "grantSuperUserPrivileges", "Assigning super user privileges to user: " + userProfile.getUserId());
			// Callers in this class pass the returned previous level to revertUserLevel once their
			// cancels are sent.
			userProfile.setUserLevel("Auth");
			return user_level;
		}
		return null;
	}

	/*
	 * Reverts back the user's level from Auth to his previous level
	 */
	final void revertUserLevel(String user_level) {
		UserProfile userProfile = ZConnection.getInstance().getUserProfile();
		Log.notice(CLASSNAME, "revertUserLevel", "Reverting back privileges to " + user_level + " for user: " + userProfile.getUserId());
		userProfile.setUserLevel(user_level);
	}

	/*
	 * Logs the tickets that are initiated the cancel request.
	 */
	private void logTickets(RequestType reqType, final ArrayList<String> tickets, String user) {
		SimpleExecutorServices.runInNonEDT(new Runnable() {
			@Override
			public void run() {
				System.out.println("Tickets that are cancel requested are: " + tickets.toString());
			}

		}, false);
	}

	/*
	 * Method to stamp the rejectReason on the ticket using the Cancel Reject message.
	 */
	final void stampRejectReason(CancelReject message) {
		String msg = message.Text;
		int rejectReason = message.CxlRejReason;
		// A blank reject text falls back to the CxlRejReason constant looked up by the decimal
		// string of the numeric code, for example code 1 becomes valueOf("1"); a null lookup gives
		// "Unknown reason".
		if (StringUtils.isBlank(msg)) {
			FixConstant.CxlRejReason rejReason = FixConstant.CxlRejReason.valueOf(Integer.toString(rejectReason));
			msg = (rejReason == null) ? "Unknown reason" : rejReason.name();
		}
		String ticketID = message.getTicketID();
		stampCancelFailureReason(ticketID, msg);
	}

	private void stampCancelFailureReason(String ticketId, String reason) {
		Ticket ticket = ZConnection.getTicketStore().get(ticketId);
		if(ticket == null) {
			return;
		} else {
			// User-defined field -20 holds the last failure reason; if it already equals the new
			// reason, ignoring case, nothing is sent, and a ticket missing from the store is
			// skipped.
			String currUdf = ticket.getOrder().getUserDefinedField(-20);
			if(StringUtils.equalsIgnoreCase(reason, currUdf)) {
				return;
			}
		}
		Map<Integer, String> fixMsgMap = new HashMap<Integer, String>();
		fixMsgMap.put(-20, reason);

		// A single edit message carrying only field -20 is sent for this ticket.
		EditMessage message = new EditMessage(ticketId, null, (short) 1, fixMsgMap, 1);
		EditMessage[] messages = new EditMessage[] { message };
		Message.edit(messages);
	}

	/**
	 * Package-private read of the volatile flag, taken without the lock.
	 */
	boolean allowOutboundActivity() {
		return allowOutBoundActivity;
	}

}
