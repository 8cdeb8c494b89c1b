package com.aldavio.fixconnection;

import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.ZOrder;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;

/**
 * This class represents the process an order reject by sending ExecutionReport/CancelReject(to reject orderCancel/orderReplace)
 * 
 */
public class FixEventProcessorUtility
{
	private static final String CLASS_NAME = FixEventProcessorUtility.class.getName();

	/**
	 * This method return the Fix Message type
	 * 
	 * @param raw
	 *            raw string
	 *            
	 * @param fixDelim 
	 *            fix delimiter
	 * 
	 * @return string 
	 *         Fix Message type
	 */
	public static String getMessageType(final String raw, final String fixDelim)
	{
		// Worked example: in "8=FIX.4.2\00135=D\00149=X\001", indexOf finds the SOH before 35.
		// Adding 4 skips SOH, '3', '5' and '=' to land on 'D'. endsIdx is the next SOH, so the
		// result is "D". The tag must be both preceded and followed by the delimiter.
		int off = raw.indexOf(fixDelim + "35=") + 4;
		int endsIdx = raw.indexOf(fixDelim, off);
		String msgType = raw.substring(off, endsIdx);
		return msgType;
	}

	/**
	 * This method return the zOrder
	 * 
	 * @param raw
	 *            raw string
	 * 
	 * @param fixDelim
	 *            fix delimiter
	 * 
	 * @return The constructed ZOrder bean
	 */
	public static ZOrder getZOrder(final String raw, final String fixDelim)
	{
		ZOrder order = new ZOrder(raw, fixDelim);
		return order;
	}

	/**
	 * This method returns the OrderReplace
	 * 
	 * @param raw
	 *            raw string
	 *            
	 * @param fixDelim
	 *            fix delimiter
	 * 
	 * @return The OrderReplace bean
	 */
	public static OrderReplace getOrderReplace(final String raw, final String fixDelim)
	{
		OrderReplace orderReplace = new OrderReplace(raw, fixDelim);
		return orderReplace;
	}

	/**
	 * This method return the OrderCancel
	 * 
	 * @param raw
	 *            raw string
	 * 
	 * @param fixDelim
	 *            fix delimiter
	 * 
	 * @return OrderCancel 
	 * 			OrderCancel
	 */
	public static OrderCancel getOrderCancel(final String raw, final String fixDelim)
	{
		OrderCancel orderCancel = new OrderCancel(raw, fixDelim);
		return orderCancel;
	}

	/**
	 * This method rejects an order
	 * 
	 * @param order
	 *            ZOrder
	 * 
	 * @param rejectReason
	 *            String
	 * 
	 * @throws Exception
	 *             throw Exception
	 * 
	 * @return boolean
	 */
	public static boolean rejectOrder(final ZOrder order, String rejectReason) throws Exception
	{
		boolean returnValue = false;
		// The ClOrdID is first mapped to the outbound ticket id, then looked up in the ticket
		// store. With no ticket, nothing is sent and false is returned.
		com.brirador.base.Ticket ticket = TicketGetter.getTicket(order.getClOrdID());

		if(ticket != null)
		{
			// Failures inside createOrderReject are logged by getOrderReject rather than thrown.
			com.brirador.message.Execution exec = RejectGetter.getOrderReject(ticket, order, rejectReason);
			returnValue = exec != null && RejectProcessor.process(exec);
		}
		else
		{
			Log.notice(CLASS_NAME, "rejectOrder", "Ticket not found for order:" + order.getClOrdID());
		}

		return returnValue;
	}

	/**
	 * This method rejects an orderReplace
	 * @param replace
	 *             OrderReplace
	 *             
	 * @param rejectReason
	 *            String
	 *            
	 * @throws Exception
	 *             an exception is thrown
	 *             
	 * @return boolean
	 */
	public static boolean rejectOrderReplace(final OrderReplace replace, final String rejectReason) throws Exception
	{
		boolean returnValue = false;
		com.brirador.base.Ticket ticket = TicketGetter.getTicket(replace.getClOrdID());
		if(ticket != null)
		{
			// Replace and cancel failures are both answered with a CancelReject, while a new order
			// gets an Execution reject.
			com.brirador.message.CancelReject reject = RejectGetter.getCancelReject(ticket, replace, rejectReason);
			returnValue = RejectProcessor.process(reject);
		}
		else
		{
			Log.notice(CLASS_NAME, "rejectOrderReplace", "Ticket not found for orderreplace:" + replace.getClOrdID());
		}
		return returnValue;
	}

	/**
	 * This method rejects an orderCancel
	 * @param cancel
	 *            OrderCancel
	 *            
	 * @param rejectReason
	 *            String
	 *            
	 * @throws Exception
	 *             an exception is thrown
	 *             
	 * @return boolean
	 */
	public static boolean rejectOrderCancel(final OrderCancel cancel, final String rejectReason) throws Exception
	{
		boolean returnValue = false;
		com.brirador.base.Ticket ticket = TicketGetter.getTicket(cancel.getClOrdID());
		if(ticket != null)
		{
			com.brirador.message.CancelReject reject = RejectGetter.getCancelReject(ticket, cancel, rejectReason);
			returnValue = RejectProcessor.process(reject);
		}
		else
		{
			Log.notice(CLASS_NAME, "rejectOrderCancel", "Ticket not found for  ordercancel:" + cancel.getClOrdID());
		}
		return returnValue;
	}

	/**
	 * This class looks up the ticket of an outbound order by its ClOrdID
	 * 
	 */
	protected static class TicketGetter
	{
		/**
		 * @param clOrdID
		 *            String
		 *            
		 * @return com.brirador.base.Ticket
		 */
		public static com.brirador.base.Ticket getTicket(final String clOrdID)
		{
			// A two-step lookup: the ClOrdID is mapped to a ticket id, and the ticket id is then
			// resolved in ZConnection's ticket store.
			String ticketID = com.brirador.sahara.communicator.TicketIDMapper.getInstance().getOutboundOrderTicketID(clOrdID);
			com.brirador.base.Ticket ticket = ZConnection.getTicketStore().get(ticketID);
			return ticket;
		}

	}

	/**
	 * This class represents the methods associated with rejected order type, cancel reject and its reason
	 * 
	 */
	protected static class RejectGetter
	{
		/**
		 * @param ticket
		 *            com.brirador.base.Ticket
		 *            
		 * @param cancel
		 *            OrderCancel
		 *            
		 * @param rejectReason
		 *            String
		 *            
		 * @return com.brirador.message.CancelReject
		 */
		public static com.brirador.message.CancelReject getCancelReject(com.brirador.base.Ticket ticket, final OrderCancel cancel,
				final String rejectReason)
		{
			com.brirador.message.CancelReject reject = ticket.createCancelReject(cancel);
			reject.Text = rejectReason;
			// All three reject builders stamp the same SenderCompID, "PAPER".
			reject.SenderCompID = "PAPER";
			return reject;
		}

		/**
		 * @param ticket
		 *            com.brirador.base.Ticket
		 *            
		 * @param replace
		 *            OrderReplace
		 *            
		 * @param rejectReason
		 *            String
		 *            
		 * @return com.brirador.message.CancelReject
		 */
		public static com.brirador.message.CancelReject getCancelReject(com.brirador.base.Ticket ticket, final OrderReplace replace,
				final String rejectReason)
		{
			com.brirador.message.CancelReject reject = ticket.createCancelReject(replace);
			reject.Text = rejectReason;
			reject.SenderCompID = "PAPER";
			return reject;
		}

		/**
		 * @param ticket
		 *             com.brirador.base.Ticket
		 *             
		 * @param order
		 *            ZOrder
		 *            
		 * @param rejectReason 
		 *            String
		 *            
		 * @return com.brirador.message.Execution
		 */
		public static com.brirador.message.Execution getOrderReject(com.brirador.base.Ticket ticket, ZOrder order, String rejectReason)
		{
			com.brirador.message.Execution exec = null;
			try
			{
				exec = ticket.createOrderReject(rejectReason);
				exec.SenderCompID = "PAPER";
			}
			catch (Exception e)
			{
				Log.error("AbstractFixEventProcessorManager.RejectGetter", "getOrderReject()", e);
			}
			return exec;
		}
	}

	/**
	 * This class represents the process of a rejected order
	 * 
	 */
	protected static class RejectProcessor
	{
		/**
		 * @param reject
		 *            com.brirador.message.CancelReject
		 * @return boolean
		 */
		public static boolean process(com.brirador.message.CancelReject reject)
		{
			// The reject is fed into ZConnection's incoming cancel-reject path, and its result
			// becomes the reject method's return value.
			return ZConnection.getInstance().processIncomingCancelReject(reject);
		}

		/**
		 * @param exec
		 *            com.brirador.message.Execution
		 *            
		 * @return boolean 
		 */
		public static boolean process(com.brirador.message.Execution exec)
		{
			// Order rejects enter through the incoming execution path in the same way.
			return ZConnection.getInstance().processIncomingExecution(exec);
		}
	}
}
