/*
 * Each getter creates its object on first call and then returns that same instance.
 * Synchronization on the factory means concurrent first calls still create only one. Names, user
 * names, passwords and properties passed in are ignored.
 */
package com.brirador.utils.jms.reliabledelivery;

import com.brirador.utils.Log;
import com.aldavio.jmsdrivers.IJMSDrivers;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

// Provides JMS driver factory methods that hand out the reliable delivery implementations.
public class ReliableDeliveryDriverFactory implements IJMSDrivers {

	private InitialContext initialContext;
	private ReliableDeliveryTopicConnectionFactory topicConnectionFactory;
	private ReliableDeliveryTopicConnection topicConnection;
	private ReliableDeliveryTopic topic;

	/**
	 * A failure is logged and null is returned, leaving the field null so the next call tries
	 * again.
	 */
	public synchronized InitialContext getIntialContext(Properties prop) {
		try {
			if (initialContext == null) {
				initialContext = new InitialContext();
			}

			return initialContext;
		} catch (Throwable t) {
			Log.error("ReliableDeliveryDriverFactory", "getIntialContext", t);
			return null;
		}
	}

	public synchronized TopicConnectionFactory getTopicConnectionFactory(InitialContext initialContext, String topicConnectionFactoryName, String topicConnectionUserName) {
		if (topicConnectionFactory == null) {
			topicConnectionFactory = new ReliableDeliveryTopicConnectionFactory();
		}

		return topicConnectionFactory;
	}

	/**
	 * Every caller shares one connection, whatever factory or credentials it passes.
	 */
	public synchronized TopicConnection getTopicConnection(TopicConnectionFactory topicConnectionFactory, String topicConnectionUserName, String topicConnectionPassword) throws JMSException {
		if (topicConnection == null) {
			topicConnection = new ReliableDeliveryTopicConnection();
		}

		return topicConnection;
	}

	/**
	 * Every topic name maps to the same topic instance.
	 */
	public synchronized Topic getTopicName(InitialContext initialContext, String topicName) throws NamingException {
		if (topic == null) {
			topic = new ReliableDeliveryTopic();
		}

		return topic;
	}

	/**
	 * Leaves the cached field alone: returns the argument unchanged, or a new, uncached factory
	 * when it is null.
	 */
	public synchronized TopicConnectionFactory setClientID(String topicConnectionUserName, TopicConnectionFactory topicConnectionFactory) {
		if (topicConnectionFactory == null) {
			topicConnectionFactory = new ReliableDeliveryTopicConnectionFactory();
		}

		return topicConnectionFactory;
	}
}
