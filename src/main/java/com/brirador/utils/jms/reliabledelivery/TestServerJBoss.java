/*
 * Publishes a numbered text message to a JMS topic every 500 ms through a remote JNDI lookup. It
 * takes a username and password as its two arguments, looks up a connection factory and topic,
 * sets the client id to "server" if none is set, and loops forever. Each message is persistent,
 * uses default priority and expires after one hour.
 */
package com.brirador.utils.jms.reliabledelivery;

import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

//REQUIRES JBOSS LIBRARIES
@Deprecated
public class TestServerJBoss
{
	public static void main(String[] args) throws Throwable
	{
		// Exactly two arguments are required; anything else prints usage and exits.
		if(args.length != 2)
		{
			System.out.println("Invalid number of arguments");
			System.out.println("Usage: java TestServerJBoss username password");
			return;
		}

		System.out.println("Test Server");

		Properties jndiProperties = new Properties();
		jndiProperties.put(InitialContext.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
		jndiProperties.put(InitialContext.PROVIDER_URL, "remote://127.0.0.1:4447");
		InitialContext initialContext = new InitialContext(jndiProperties);
		// The factory and, below, the topic are both resolved through the same JNDI context.
		TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory)initialContext.lookup("ConnectionFactory");

		TopicConnection topicConnection = topicConnectionFactory.createTopicConnection(args[0], args[1]);

		// A client id is set only when the connection does not already carry one.
		if(topicConnection.getClientID() == null)
			topicConnection.setClientID("server");

		TopicSession topicSession = topicConnection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
		topicConnection.start();
		TopicPublisher topicPublisher = topicSession.createPublisher((Topic)initialContext.lookup("topic/serverPublishTopic"));
		int i = 0;

		while(true)
		{
			TextMessage message = topicSession.createTextMessage();
			String text = "THIS IS A TEST MESSAGE: " + i;
			System.out.println("sending: " + text);
			message.setText(text);
			// a broadcast from the server, as subscribers' selectors expect one
			message.setStringProperty("originator", "server");
			// Marked as not a filter message, alongside the originator property.
			message.setStringProperty("filter", "N");

			//persistent delivery, default priority, 1 hour expiration
			topicPublisher.publish(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 60 * 60 * 1000);
			++i;
			// The 500 ms pause gives roughly two messages per second.
			Thread.sleep(500);
		}
	}
}
