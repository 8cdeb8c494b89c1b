/*
 * Console JMS subscriber. It reads a user, a password and a server address, then connects through
 * JBoss remote JNDI and listens on a durable subscription to topic/serverPublishTopic named after
 * the user. onMessage prints each delivered object or text message. main polls the console until
 * 'exit' is typed, then stop deletes the subscription and closes the session and connection. The
 * user, password, selector and serverIP fields must be set before setupPubSub, which reads them to
 * build the connection and the subscription.
 */
package com.brirador.utils.jms;

import com.brirador.basketserver.InvokeMethodMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;

public class DurableTopicRecvClient implements MessageListener
   {
	TopicConnection conn=null;
	TopicSession session = null;
	Topic topic=null;
	TopicSubscriber recv = null;
	String user=null;
	String password=null;
	/**
	 * Message selector for the durable subscription, built in main from the user name.
	 */
	String selector;
	String serverIP = "localhost";


	@Override
	public void onMessage(Message msg)
	   {
		TextMessage text = null; ObjectMessage message = null;
		InvokeMethodMessage imm = null;
		HashMap  h = new HashMap();
		Object obj = null, obj2 = null;
		long tm = 0L;
		// Any failure is caught below and only its message printed, so the listener never throws
		// back to the provider; this includes an InvokeMethodMessage with an empty argument array.
		try
		   {
			// Object messages are logged with their send and expiry times; an InvokeMethodMessage
			// payload also has its method, its caller, its first argument and an optional HashMap
			// second argument printed.
			if (msg instanceof ObjectMessage)
			   {
			    message = (ObjectMessage)msg;
			    System.out.println("ID="+user+" OnQueue="+this.convertTime(msg.getJMSTimestamp())+
			    		" Expires="+this.convertTime(msg.getJMSExpiration()));
			    obj = message.getObject();
			    if (obj instanceof InvokeMethodMessage)
			       {
			        imm = (InvokeMethodMessage)message.getObject();
			        obj = imm.getArguments()[0];
			        if(imm.getArguments().length > 1)
			           {
			        	obj2 = imm.getArguments()[1];
			        	// A second argument that is not a HashMap is ignored, and h stays the
			        	// empty map that gets printed.
			        	if(obj2 instanceof HashMap)
			        		h = (HashMap)obj2;
			           }
			        System.out.println("IMM method="+imm.getMethodID()+" caller="+imm.getCallerID()+
		    		 " obj="+obj.toString()+" hash="+h);
			       }
			   }
			else if (msg instanceof TextMessage)
			   {
			    System.out.println("ID="+user+" msg="+msg);
			   }

		   }
		catch (Throwable t)
		   {System.out.println("Error="+t.getMessage());}
	   }

      static SimpleDateFormat dtFmt = new SimpleDateFormat("MM/dd/yy_hh.mm.ss.SSSS");
      /**
       * Returns the date followed by the whole minutes between that time and now, negative for the
       * past. A timestamp 150000 ms old gives -2, because integer division truncates toward zero.
       * An expiration of 0, which JMS uses for messages that never expire, gives the epoch date
       * and a very large negative count.
       */
      public String convertTime(long tm)
         {
          Date time = new Date(tm);
          tm -= System.currentTimeMillis();
          String result = dtFmt.format(time)+" "+(tm/60000);
          return result;
         }

	  String sel = "JMSMessageID='forget Me not'";

	 public void setupPubSub() throws JMSException, NamingException
	    {
		  Hashtable h = new Hashtable();
		  h.put("java.naming.factory.initial","org.jboss.naming.remote.client.InitialContextFactory");
		  h.put("java.naming.provider.url","remote://"+this.serverIP+":4447");

		  InitialContext iniCtx
          = new InitialContext(h);
		  try {
		  Object factoryObj
		        = iniCtx.lookup("ConnectionFactory");

	     // Prints the root JNDI bindings for diagnostics only; a listing failure is reported and
	     // setup goes on.
	     NamingEnumeration enumeration = iniCtx.list("");

	     try {
	         while(enumeration.hasMore()) {
	         NameClassPair ncPair = (NameClassPair)enumeration.next();
	         System.out.print(ncPair.getName() + " (type ");
	         System.out.println(ncPair.getClassName() + ")");
	         }
	     } catch (NamingException e) {
	         System.out.println("Couldn't list");
	     }


	       TopicConnectionFactory tcf
	             = (TopicConnectionFactory) factoryObj;
	       try
	          {
			   conn = tcf.createTopicConnection(user, password);
			   // A durable subscription is keyed by client ID and subscription name, so the user
			   // name serves as both when the factory supplies no client ID.
			   if(conn.getClientID() == null)
			      conn.setClientID(user);

			   topic = (Topic) iniCtx.lookup("topic/serverPublishTopic");

			   session = conn.createTopicSession(false,TopicSession.AUTO_ACKNOWLEDGE);
			   // The final true is noLocal, so messages published over this same connection are
			   // not delivered back to this subscriber.
			   recv = session.createDurableSubscriber(topic, user, selector, true);

			   recv.setMessageListener(this);
			   conn.start();

	        }
	     catch(Throwable te)
	        {
	    	 te.printStackTrace();
	    	 // Releases whatever was opened so far, then rethrows to the caller.
	    	 stop();
	    	 throw te;
	        }
		  }
		  finally
		     {try{iniCtx.close();}catch(NamingException e){e.printStackTrace();}}

	    }


	 public void stop()
	   {
	 	try
         {
		 // The subscriber must be closed before unsubscribe, which deletes the user's durable
		 // subscription so the server stops keeping messages for it. Each step has its own try, so
		 // one failure does not skip the rest.
		 if(recv != null)
		    {try{recv.close();}catch(Exception e){e.printStackTrace();}}

		 if(session != null)
		    {try{session.unsubscribe(user);}catch(Exception e){e.printStackTrace();}}

		if(conn != null)
		   {try {conn.stop();}catch(Exception e){e.printStackTrace();}}

		if(session != null)
		  {try {session.close();}catch(Exception e){e.printStackTrace();}}

		if(conn != null)
		  {try {conn.close();}catch(Exception e){e.printStackTrace();}}
         }
 	   catch(Throwable te)
 	      {te.printStackTrace(); }
	   }



	 public static void main(String[] args) throws Exception
	     {
	      byte[] buff = new byte[40];
	      String input = null;
          String[]arr = null;
          System.out.println("Begin DurableTopicRecvClient, now="+System.currentTimeMillis());

	      DurableTopicRecvClient client = new DurableTopicRecvClient();
          BufferedReader bufferedReader = null;

          try
             {
        	  // CloseShieldInputStream stops the reader's close from also closing System.in.
        	  bufferedReader = new BufferedReader(new InputStreamReader(new CloseShieldInputStream(System.in)));

	          System.out.println("Enter Userid password (space) (should match subscription!");
       	       // Splits on any run of semicolons, commas, colons or whitespace, so 'bob secret'
       	       // and 'bob;secret' both give user bob. A line with no second token throws, and the
       	       // program exits with status 99.
       	       arr = bufferedReader.readLine().split("[;,:\\s]+");
	           client.user = arr[0];
	           client.password = arr[1];
	           // For user bob this matches messages whose filter is 'N', or whose originator or
	           // user is bob, or whose user is 'any'.
	           client.selector = "filter='N'  or originator='"+client.user+"' or user='any' or user='"+client.user+"'";

	        System.out.println("Enter IP of Server or enter for localhost");
	         arr = bufferedReader.readLine().split("[;,:\\s]+");
	         // A blank line keeps localhost; an entry needs at least two characters to replace it.
	         if(arr != null && arr[0].length() > 1)
	        	 client.serverIP = arr[0];
             System.out.println("IP="+client.serverIP);

	           client.setupPubSub();

              int t = 0;
		       while(true)
		         {
			       Thread.sleep(10000);

			       // ready() avoids blocking in readLine, so a command is read only once a line is
			       // waiting.
			       if(!bufferedReader.ready())
			    	   continue;

		       	   arr = bufferedReader.readLine().split("[;,:\\s]+");
		           if(arr.length > 0 && arr[0].equalsIgnoreCase("exit"))
		              {
		            	client.stop();
		                System.out.println("End DurableTopicRecvClient");
		                break;
		              }
		         }
             }

          catch(Throwable te)
             {
               IOUtils.closeQuietly(bufferedReader);
               // Any failure, including end of input making readLine return null, ends the process
               // with status 99.
               System.exit(99);
             }
          finally
          {  IOUtils.closeQuietly(bufferedReader);}
	      System.exit(0);
	     }


   }
