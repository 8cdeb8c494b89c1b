package com.aldavio.jmsdrivers;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A JMS provider as JMSSource sees it: where its context, connection factory, connections and
 * topics come from. An implementation may return null from getIntialContext; JMSSource then
 * builds the context from the JNDI properties itself.
 */
public interface IJMSDrivers {

	public InitialContext getIntialContext(Properties prop);

	public TopicConnectionFactory getTopicConnectionFactory(InitialContext initialContext, String topicConnectionFactoryName,
			String topicConnectionUserName);

	public TopicConnection getTopicConnection(TopicConnectionFactory topicConnectionFactory, String topicConnectionUserName,
			String topicConnectionPassword) throws JMSException;

	public Topic getTopicName(InitialContext initialContext, String topicName) throws NamingException;

	/**
	 * Returns the factory to create the connections of the given client ID with, for providers
	 * whose client ID is a property of the factory.
	 */
	public TopicConnectionFactory setClientID(String topicConnectionUserName, TopicConnectionFactory topicConnectionFactory);
}
