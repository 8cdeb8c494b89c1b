/*
 * Splits a message bean's messages by whether their destination is down, raises one critical alert
 * per undeliverable message, and leaves only deliverable messages in the bean.
 * checkDestinationAndSendCriticalAlert drives the flow: getMessageDestinationStatusInfo classifies
 * each message through DestinationStatusChecker, the down list becomes CriticalAlertInfo objects
 * that are logged and then handed to CriticalAlertSender. getMessageKey and
 * getDestinationDownMessage build each alert's text. All methods are static and keep no state
 * between calls.
 */
package com.aldavio.destination;

import com.brirador.base.MessageBean;
import com.brirador.base.OrderData;
import com.brirador.sahara.communicator.ZConnection;
import com.aldavio.criticalalert.CriticalAlertInfo;
import com.aldavio.criticalalert.CriticalAlertManagerSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility functions that raise critical alerts for messages whose destination is down.
 */
public class DestinationCriticalAlertUtility
{

	/**
	 * Used as the logging source name by both log and CriticalAlertSender.
	 */
	private static final String CLASSNAME = DestinationCriticalAlertUtility.class.getName();

	/**
	 * Sends a critical alert for every message whose destination is down and keeps only the
	 * remaining messages in the bean. Throws if no message is left to send.
	 */
	public static MessageBean checkDestinationAndSendCriticalAlert(MessageBean messageBean, List<String> userIDs) throws Exception
	{
		// Classification happens once, so each destination is checked only once per call.
		MessageDestinationStatusInfo msgDestinationStatusInfo = getMessageDestinationStatusInfo(messageBean);
		List destDownList = msgDestinationStatusInfo.getDestDownMsgList();
		List destUpList = msgDestinationStatusInfo.getDestUpMsgList();
		// With no down messages the bean is returned untouched, and no alert is sent.
		if(destDownList.size() > 0)
		{
			List<CriticalAlertInfo> criticalAlertInfoList = getDestinationDownCriticalAlertInfo(destDownList, userIDs);
			log(criticalAlertInfoList);
			CriticalAlertSender.sendCriticalAlert(criticalAlertInfoList);
			// Example: with three messages and one down, one alert is sent and the bean keeps two.
			// With all three down, three alerts are sent, the bean is left with an empty list, and
			// the caller gets an exception.
			if(destUpList.size() <= 0)
			{
				messageBean.setMessages(destUpList);
				throw new Exception("Failed to send all messages as destination is down");
			}
			else
			{
				messageBean.setMessages(destUpList);
			}
		}
		return messageBean;
	}

	/**
	 * Splits the bean's messages by destination status; non-Message entries count as up.
	 */
	protected static MessageDestinationStatusInfo getMessageDestinationStatusInfo(MessageBean messageBean) throws Exception
	{
		// Every message lands in exactly one of these lists, so together they hold the bean's
		// whole message list in its original order.
		List destDownMsgList = new ArrayList();
		List destUpMsgList = new ArrayList();

		MessageDestinationStatusInfo returnValue = null;

		List totalmessages = messageBean.getMessages();
		for(Object message : totalmessages)
		{
			// Only Message instances carry a target and destination to check. This also guarantees
			// the down list holds only Message objects, which getDestinationDownCriticalAlertInfo
			// relies on when it casts.
			if(message instanceof com.brirador.message.Message)
			{
				com.brirador.message.Message msg = (com.brirador.message.Message) message;
				if(DestinationStatusChecker.isDestinationDown(msg.getTargetCompID(), msg.getDestinationName()))
				{
					destDownMsgList.add(message);
				}
				else
				{
					destUpMsgList.add(message);
				}
			}
			else
			{
				destUpMsgList.add(message);
			}
		}

		returnValue = new MessageDestinationStatusInfo(destDownMsgList, destUpMsgList);
		return returnValue;
	}

	/**
	 * Each alert text is logged at notice level before sending, so it is recorded even if sending
	 * fails.
	 */
	private static void log(List<CriticalAlertInfo> criticalAlertInfoList)
	{
		for(CriticalAlertInfo criticalAlertInfo : criticalAlertInfoList)
		{
			com.brirador.utils.Log.notice(DestinationCriticalAlertUtility.CLASSNAME, "log(List<CriticalAlertInfo>)", criticalAlertInfo.getMessage());
		}
	}

	/**
	 * Builds a readable key identifying the message by its type and id.
	 */
	protected static String getMessageKey(com.brirador.message.Message message)
	{
		// A type with no case below keeps this empty value, so the alert reads "Failed to send  as
		// destination ... is down".
		String returnValue = "";

		// Each case casts to the subtype whose id field it reads. A message whose type does not
		// match its class would throw ClassCastException here.
		switch(message.getType())
		{
		case 2:
			returnValue = "EXECUTION(ExecId:" + ((com.brirador.message.Execution) message).ExecID + ")";
			break;
		case 1:
			returnValue = "ORDER(ClOrdID:" + message.getClOrdID() + ")";
			break;
		case 3:
			returnValue = "ORDERCANCEL(ClOrdID:" + message.getClOrdID() + ")";
			break;
		case 7:
			returnValue = "ORDERREPLACE(ClOrdID:" + message.getClOrdID() + ")";
			break;
		case 4:
			returnValue = "ORDERSTATUS(ClOrdID:" + message.getClOrdID() + ")";
			break;
		case 5:
			returnValue = "IOI(IOIID:" + ((com.brirador.message.IOI) message).IOIID + ")";
			break;
		case 24:
			returnValue = "BIDREQUEST(BidID:" + ((com.brirador.message.BidRequest) message).getBidID() + ")";
			break;
		case 23:
			returnValue = "BIDRESPONSE(BidID:" + ((com.brirador.message.BidResponse) message).getBidID() + ")";
			break;
		case 6:
			returnValue = "CANCELREJECT(ClOrdID:" + message.getClOrdID() + ")";
			break;
		case 11:
			returnValue = "LISTSTATUSREQUEST(UniqueID:" + message.getUniqueID() + ")";
			break;
		case 25:
			returnValue = "CUSTOM(UniqueID:" + message.getUniqueID() + ")";
			break;
		case 13:
			returnValue = "LISTSTRIKEPRICE(UniqueID:" + message.getUniqueID() + ")";
			break;
		case 10:
			returnValue = "ALLOCATION(AllocID:" + ((com.brirador.base.Allocation) message).getAllocID() + ")";
			break;
		case 20:
			returnValue = "LISTSTATUS(UniqueID:" + message.getUniqueID() + ")";
			break;
		case 22:
			returnValue = "DKTRADE(UniqueID:" + message.getUniqueID() + ")";
			break;
		case 21:
			returnValue = "LISTEXECUTE(UniqueID:" + message.getUniqueID() + ")";
			break;
		case 26:
			returnValue = "ALLOCATIONACK(AllocID:" + ((com.brirador.message.AllocationAck) message).getAllocID() + ")";
			break;
		case 27:
			returnValue = "SETTLEMENTINSTRUCTIONS(SettlInstID:" + ((com.brirador.message.SettlementInstructions) message).getSettlInstID() + ")";
			break;
		default:
			break;
		}
		return returnValue;
	}

	/**
	 * For a message whose type gives ORDER with ClOrdID A1 and destination DEST, this yields
	 * "Failed to send ORDER(ClOrdID:A1) as destination DEST is down".
	 */
	protected static String getDestinationDownMessage(com.brirador.message.Message msg)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Failed to send ");
		sb.append(getMessageKey(msg));
		sb.append(" as destination ");
		sb.append(msg.getDestinationName());
		sb.append(" is down");
		return sb.toString();
	}

	protected static List<CriticalAlertInfo> getDestinationDownCriticalAlertInfo(List<com.brirador.message.Message> msgs, List<String> userIDs)
	{
		List<CriticalAlertInfo> criticalAlertInfoList = new ArrayList<CriticalAlertInfo>();
		// This uses a raw iterator with a cast, so any list element that is not a Message fails
		// with ClassCastException.
		Iterator itr = msgs.iterator();
		while(itr.hasNext())
		{
			criticalAlertInfoList.add(getDestinationDownCriticalAlertInfo((com.brirador.message.Message) itr.next(), userIDs));
		}
		return criticalAlertInfoList;
	}

	protected static CriticalAlertInfo getDestinationDownCriticalAlertInfo(com.brirador.message.Message msg, List<String> userIDs)
	{
		// Each alert gets its own copy of the user ids, and a null list becomes an empty recipient
		// list.
		List<String> userIDList = new ArrayList<String>();
		if(null != userIDs)
		{
			userIDList.addAll(userIDs);
		}

		List<CriticalAlertInfo.Action> actionList = new ArrayList<CriticalAlertInfo.Action>();
		// Each alert requests only the ALERT action.
		actionList.add(CriticalAlertInfo.Action.ALERT);

		return new CriticalAlertInfo(DestinationCriticalAlertUtility.getDestinationDownMessage(msg), userIDList, actionList);
	}

	/**
	 * Holds the messages split by whether their destination is down or up.
	 */
	protected static class MessageDestinationStatusInfo
	{
		/**
		 * These fields start non-null and the constructor only adds to them, so the getters never
		 * return null.
		 */
		private List destDownMsgList = new ArrayList();

		private List destUpMsgList = new ArrayList();

		/**
		 * The constructor copies its arguments, so later changes to the caller's lists do not
		 * affect this object, and null arguments leave the lists empty.
		 */
		public MessageDestinationStatusInfo(List destDownMsgList, List destUpMsgList)
		{
			if(destDownMsgList != null)
			{
				this.destDownMsgList.addAll(destDownMsgList);
			}
			if(destUpMsgList != null)
			{
				this.destUpMsgList.addAll(destUpMsgList);
			}
		}

		public List getDestDownMsgList()
		{
			return this.destDownMsgList;
		}

		public List getDestUpMsgList()
		{
			return this.destUpMsgList;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.destDownMsgList == null) ? 0 : this.destDownMsgList.hashCode());
			result = prime * result + ((this.destUpMsgList == null) ? 0 : this.destUpMsgList.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(this.getClass() != obj.getClass())
				return false;
			MessageDestinationStatusInfo other = (MessageDestinationStatusInfo) obj;
			if(this.destDownMsgList == null)
			{
				if(other.destDownMsgList != null)
					return false;
			}
			else if(!this.destDownMsgList.equals(other.destDownMsgList))
				return false;
			if(this.destUpMsgList == null)
			{
				if(other.destUpMsgList != null)
					return false;
			}
			else if(!this.destUpMsgList.equals(other.destUpMsgList))
				return false;
			return true;
		}

	}

	protected static class DestinationStatusChecker
	{
		/**
		 * A destination counts as down when it is not a paper destination and is not connected.
		 */
		public static boolean isDestinationDown(final String targetCompID, final String destinationName)
		{
			boolean returnValue = false;
			// Paper targets are never treated as down. Because of short-circuit evaluation, the
			// connection check runs only for non-paper targets.
			if(!OrderData.isPaper(targetCompID) && !ZConnection.getInstance().checkDestinationConnected(destinationName, true, null))
			{
				returnValue = true;
			}
			return returnValue;
		}
	}

	protected static class CriticalAlertSender
	{
		protected static void sendCriticalAlert(List<CriticalAlertInfo> criticalAlertInfoList)
		{
			try
			{
				// Any Throwable from the alert manager is logged and swallowed, so a failed alert
				// does not stop the caller from filtering the bean's messages.
				CriticalAlertManagerSource.getManager().alert(criticalAlertInfoList);
			}
			catch(Throwable e)
			{
				com.brirador.utils.Log.error(CLASSNAME, "sendCriticalAlert", e);
			}
		}
	}
}
