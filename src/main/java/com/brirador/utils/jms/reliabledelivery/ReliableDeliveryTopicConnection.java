/*
 * Lets code written against the JMS topic connection interface get reliable delivery sessions.
 * Every session request, topic or general, ends in createTopicSession, which builds a new
 * ReliableDeliveryTopicSession each time, so no two calls share a session. The connection holds no
 * fields and no state of its own. Because of that, start, stop and close have no effect and may be
 * called in any order, or not at all, before or after sessions are made.
 */
package com.brirador.utils.jms.reliabledelivery;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A connection whose sessions publish through a reliable delivery Server and subscribe through a
 * Client; the servers are set in the property file, so there is nothing to open here.
 */
public class ReliableDeliveryTopicConnection implements TopicConnection {
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// A new session per call; transacted and acknowledgeMode are not passed on, so every
		// session is built the same way whatever the caller asks for.
		return new ReliableDeliveryTopicSession();
	}

	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// Delegates so that general and topic sessions come from one place and are always the same
		// kind.
		return createTopicSession(transacted, acknowledgeMode);
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return null;
	}

	public String getClientID() throws JMSException {
		return null;
	}

	public void setClientID(String clientID) throws JMSException {
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return null;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return null;
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException {
	}

	public void start() throws JMSException {
	}

	public void stop() throws JMSException {
	}

	public void close() throws JMSException {
	}
}
