/*
 * Acts as a JMS topic session that hands out one shared subscriber and one shared publisher. Each
 * is built lazily on the first create call and returned unchanged by later calls, whatever topic,
 * name, selector or noLocal is passed. The message factories return new ReliableDeliveryMessage
 * instances, filled with an object or text body when one is given. Most other session operations
 * return null or do nothing. Closing the session closes and drops the subscriber, so a later
 * subscriber call builds a fresh one.
 */
package com.brirador.utils.jms.reliabledelivery;

import java.io.Serializable;

import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The ReliableDeliveryTopicSession is an implementation of JMS
 * javax.jms.TopicSession interface. Implements javax.jms.TopicSession
 */
public class ReliableDeliveryTopicSession implements TopicSession {
	/**
	 * Null until the first subscriber call and cleared again by close; the two durable create
	 * methods and the three-argument createSubscriber all share this field.
	 */
	private ReliableDeliveryTopicSubscriber topicSubscriber;
	/**
	 * Built on the first createPublisher call and kept for the life of the session, since close
	 * does not reset it.
	 */
	private ReliableDeliveryTopicPublisher topicPublisher;
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String)
	 */
	public synchronized TopicSubscriber createDurableSubscriber(
			javax.jms.Topic topic, String name) throws javax.jms.JMSException {
		// The topic and name only matter on the first call: a second call with a different name
		// still gets the subscriber created with the first name.
		if (topicSubscriber == null) {
			topicSubscriber = new ReliableDeliveryTopicSubscriber(topic, name);
		}
		return topicSubscriber;
	}
	public synchronized javax.jms.TopicSubscriber createDurableSubscriber(
			javax.jms.Topic topic,String name, String messageSelector, boolean noLocal)
			throws javax.jms.JMSException {
		// messageSelector and noLocal are not passed on; the subscriber always reports a null
		// selector and noLocal false.
		if (topicSubscriber == null) {
			topicSubscriber = new ReliableDeliveryTopicSubscriber(topic, name);
		}
		return topicSubscriber;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.TopicSession#createPublisher(javax.jms.Topic)
	 */
	public synchronized javax.jms.TopicPublisher createPublisher(
			javax.jms.Topic topic) throws javax.jms.JMSException {
		// The topic argument is not used, so every call on this session returns the same
		// publisher.
		if (topicPublisher == null) {
			topicPublisher = new ReliableDeliveryTopicPublisher();
		}
		return topicPublisher;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
	 */
	public synchronized javax.jms.TopicSubscriber createSubscriber(
			javax.jms.Topic topic) throws javax.jms.JMSException {
		// Returns null and neither creates nor returns the shared subscriber, unlike the overload
		// that also takes a name.
		return null;
	}
	public synchronized javax.jms.TopicSubscriber createSubscriber(
			javax.jms.Topic topic, String name, boolean noLocal)
			throws javax.jms.JMSException {
		// noLocal is ignored, and whichever of the three subscriber calls runs first fixes the
		// topic and name.
		if (topicSubscriber == null) {
			topicSubscriber = new ReliableDeliveryTopicSubscriber(topic, name);
		}
		return topicSubscriber;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.TopicSession#createTemporaryTopic()
	 */
	public javax.jms.TemporaryTopic createTemporaryTopic()
			throws javax.jms.JMSException {
		return null;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.TopicSession#createTopic(java.lang.String)
	 */
	public javax.jms.Topic createTopic(java.lang.String arg0)
			throws javax.jms.JMSException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.jms.TopicSession#unsubscribe(java.lang.String)
	 */
	public void unsubscribe(java.lang.String arg0) throws javax.jms.JMSException {
	}
	public void close() throws javax.jms.JMSException {
		// Clearing the field after close lets the next subscriber call create and start a new one.
		if (topicSubscriber != null) {
			topicSubscriber.close();
			topicSubscriber = null;
		}
	} 
	public void commit() throws javax.jms.JMSException {
	}
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue arg0,
			java.lang.String arg1) throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.QueueBrowser createBrowser(javax.jms.Queue arg0)
			throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.BytesMessage createBytesMessage() throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.MessageConsumer createConsumer( javax.jms.Destination arg0,java.lang.String arg1, boolean arg2)
			throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination arg0, java.lang.String arg1)
			throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.MessageConsumer createConsumer(javax.jms.Destination arg0)throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.MapMessage createMapMessage() throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.Message createMessage() throws javax.jms.JMSException {
		// Each call builds a new message with its own empty property map and its own write stream.
		return new ReliableDeliveryMessage();
	}
	public javax.jms.ObjectMessage createObjectMessage() throws javax.jms.JMSException {
		return new ReliableDeliveryMessage();
	}
	public javax.jms.ObjectMessage createObjectMessage(Serializable arg0)
			throws javax.jms.JMSException {
		ReliableDeliveryMessage message = new ReliableDeliveryMessage();
		// A null argument leaves the message with no object body, because setObjectProperty
		// returns early on null.
		message.setObject(arg0);
		return message;
	}
	public javax.jms.MessageProducer createProducer(javax.jms.Destination arg0) throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.Queue createQueue(java.lang.String arg0)
			throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.StreamMessage createStreamMessage() throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.TemporaryQueue createTemporaryQueue()
			throws javax.jms.JMSException {
		return null;
	}
	public javax.jms.TextMessage createTextMessage()
			throws javax.jms.JMSException {
		return new ReliableDeliveryMessage();
	}
	public javax.jms.TextMessage createTextMessage(java.lang.String arg0)
			throws javax.jms.JMSException {
		ReliableDeliveryMessage message = new ReliableDeliveryMessage();
		// setText goes through setObjectProperty, so a null string is skipped and getText then
		// returns null.
		message.setText(arg0);
		return message;
	}
	public int getAcknowledgeMode() throws javax.jms.JMSException {
		// Returns 0, and getTransacted returns false; commit, rollback and recover do nothing.
		return 0;
	}
	public javax.jms.MessageListener getMessageListener()
			throws javax.jms.JMSException {
		return null;
	}
	public boolean getTransacted() throws javax.jms.JMSException {
		return false;
	}
	public void recover() throws javax.jms.JMSException {
	}
	public void rollback() throws javax.jms.JMSException {
	}
	public void run() {
	}
	public void setMessageListener(javax.jms.MessageListener arg0)
			throws javax.jms.JMSException {
	}
}
