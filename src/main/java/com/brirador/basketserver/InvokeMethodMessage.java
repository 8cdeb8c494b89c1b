/*
 * Builds a serializable message that carries a method ID and its argument array, stamped with a
 * sequence number shared by every instance in the JVM. Each constructor runs a
 * ClientFilterProcessor over the method ID, arguments, caller and basket, then copies its four
 * user maps into the message. The server-side constructor passes null for both caller and basket
 * ID. The client-side constructor also stores both of them. After that the object is a plain
 * holder, and toString renders every field for logging.
 */
package com.brirador.basketserver;

import com.brirador.basketserver.filter.ClientFilterProcessor;

import java.io.Serializable;
import java.util.Map;

public final class InvokeMethodMessage implements Serializable
{
	private static final long serialVersionUID=0L;

	private String callerID;
	private int methodID;
	private Object [] args;
	/**
	 * Static, so it is not serialized and restarts at 0 in each JVM. The post-increment gives the
	 * first message 0, the next 1, and so on.
	 */
	private static long messageSequenceCount=0;
	/**
	 * Synchronized on the class, so two threads building messages at once still get distinct
	 * numbers.
	 */
	private static synchronized long getNewMessageSequenceNumber()
	{
		return messageSequenceCount++;
	}
	private long messageSequenceNumber;
	private String basketID; //basket id for this method
	private Map basketUsers; //all clientIDs for Basket users
	private Map inboundUsers; //all clientIDs for Inbound users
	private Map outboundUsers; //all clientIDs for Outbound users
	private Map positionUsers; //all clientIDs for Position users

	/**
	 * callerID and basketID stay null here, and the filter processor receives null for both, so
	 * the user maps depend only on the method ID and arguments.
	 */
	public InvokeMethodMessage(int i_methodID,Object [] args) //called from server side
	{
		this.methodID=i_methodID;
		this.args=args;
		messageSequenceNumber=getNewMessageSequenceNumber();

		// The user maps are computed once, at construction. Later changes to args or callerID do
		// not recompute them; only the setters replace them.
		ClientFilterProcessor filterProcessor=new ClientFilterProcessor();
		filterProcessor.processFromServerSide(i_methodID,args,null,null);

		basketUsers=filterProcessor.getBasketUsers();
		inboundUsers=filterProcessor.getInboundUsers();
		outboundUsers=filterProcessor.getOutboundUsers();
		positionUsers=filterProcessor.getPositionUsers();
	}
	/**
	 * The filter processor gets the caller and basket ID, so the resulting user maps can depend on
	 * who called and on which basket.
	 */
	public InvokeMethodMessage(int methodID,Object [] args,String callerID,String pBasketID) //from user Client application to server
	{
		this.methodID=methodID;
		this.args=args;
		this.callerID=callerID;
		messageSequenceNumber=getNewMessageSequenceNumber();
		basketID=pBasketID;
		ClientFilterProcessor filterProcessor=new ClientFilterProcessor();
		filterProcessor.processFromServerSide(methodID,args,callerID,pBasketID);

		basketUsers=filterProcessor.getBasketUsers();
		inboundUsers=filterProcessor.getInboundUsers();
		outboundUsers=filterProcessor.getOutboundUsers();
		positionUsers=filterProcessor.getPositionUsers();
	}
	public Map getBasketUsers()
	{
		return basketUsers;
	}
	public void setBasketUsers(Map basketUsers)
	{
		this.basketUsers=basketUsers;
	}
	public Map getPositionUsers()
	{
		return positionUsers;
	}
	public void setPositionUsers(Map positionUsers)
	{
		this.positionUsers=positionUsers;
	}
	public Map getOutboundUsers()
	{
		return outboundUsers;
	}
	public void setOutboundUsers(Map outboundUsers)
	{
		this.outboundUsers=outboundUsers;
	}
	public Map getInboundUsers()
	{
		return inboundUsers;
	}
	public void setInboundUsers(Map inboundUsers)
	{
		this.inboundUsers=inboundUsers;
	}
	/**
	 * @return  int
	 */
	public int getMethodID() {
		return methodID;
	}

	/**
	 * @return  Object[]
	 */
	public Object[] getArguments() {
		return args;
	}
	/**
	 * @return String
	 */
	public String getCallerID() {
		return callerID;
	}

	/**
	 * Replacing the caller here does not recompute the user maps, which were derived from the
	 * callerID given to the constructor.
	 */
	public void setCallerID(String callerID) {
		this.callerID=callerID;
	}

	public long getMessageSequenceNumber()
	{
		return messageSequenceNumber;
	}
	public String getBasketID()
	{
		return basketID;
	}
	public String toString()
	{
		StringBuilder sb=new StringBuilder();

		// Each nullable field is printed as the literal text null rather than being passed to
		// append directly.
		sb.append(" callerID : ").append(getCallerID()==null?"null":getCallerID());
		sb.append(" , methodID : ").append(getMethodID());
		sb.append(" , messageSequenceNumber : ").append(getMessageSequenceNumber());
		sb.append(" , basketID : ").append(getBasketID()==null?"null":getBasketID());
		sb.append(" , basketUsers : ").append(getBasketUsers()==null?"null":getBasketUsers());
		sb.append(" , inboundUsers : ").append(getInboundUsers()==null?"null":getInboundUsers());
		sb.append(" , outboundUsers : ").append(getOutboundUsers()==null?"null":getOutboundUsers());
		sb.append(" , positionUsers : ").append(getPositionUsers()==null?"null":getPositionUsers());
		sb.append(" , args : ").append(getArguments()==null?"null":getString(getArguments()));

		return sb.toString();
	}
	/**
	 * Renders each element as " arg[i] = value , ". For example, {5, null} becomes " arg[0] = 5 ,
	 * arg[1] = null , ". A null array yields an empty string.
	 */
	private String getString(Object [] arg)
	{
		if(arg!=null)
		{
			StringBuilder sb=new StringBuilder();

			for(int i=0;i<arg.length;i++)
			{
				sb.append(" arg[").append(i).append("] = ").append(arg[i]==null?"null":arg[i]).append(" , ");
			}

			return sb.toString();
		}
		else return "";
	}
}
