/*
 * Lets code that asks a JMS topic connection factory for connections get reliable delivery ones.
 * Each of the four create methods ends in createTopicConnection, so every call gives a new
 * ReliableDeliveryTopicConnection, and a user name or password never reaches it.
 */
package com.brirador.utils.jms.reliabledelivery;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * Hands out ReliableDeliveryTopicConnections; user names and passwords are not used.
 */
public class ReliableDeliveryTopicConnectionFactory implements TopicConnectionFactory {
	public TopicConnection createTopicConnection() throws JMSException {
		return new ReliableDeliveryTopicConnection();
	}

	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		return createTopicConnection();
	}

	public Connection createConnection() throws JMSException {
		return createTopicConnection();
	}

	public Connection createConnection(String userName, String password) throws JMSException {
		return createTopicConnection();
	}
}
