/*
 * Supplies JMS topic objects for a JBoss setup by looking up the connection factory and the topic
 * by name in a JNDI InitialContext that the caller passes in, and by opening topic connections
 * with a user name and password. The last created connection and the last looked-up topic are also
 * stored in fields, so each later call overwrites them.
 */
package com.aldavio.jmsdrivers.jboss;

import com.brirador.utils.Log;
import com.aldavio.jmsdrivers.IJMSDrivers;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JBossJMSSource implements IJMSDrivers {

	private Topic topic;
	private TopicConnection topicConnection;

	@Override
	public InitialContext getIntialContext(Properties prop) {
		return null;
	}

	@Override
	public TopicConnection getTopicConnection(TopicConnectionFactory topicConnectionFactory, String topicConnectionUserName, String topicConnectionPassword)
			throws JMSException {
		topicConnection = topicConnectionFactory.createTopicConnection(topicConnectionUserName, topicConnectionPassword);
		return topicConnection;
	}

	@Override
	public TopicConnectionFactory getTopicConnectionFactory(InitialContext initialContext, String topicConnectionFactoryName,
			String topicConnectionUserName) {
		TopicConnectionFactory tcf = null;
		try {
			// A failed lookup is logged at notice level and returns null instead of throwing,
			// unlike getTopicName, which lets NamingException propagate, so callers of this method
			// get null on failure.
			tcf = (TopicConnectionFactory) initialContext.lookup(topicConnectionFactoryName);
		} catch (NamingException e) {
			Log.notice("JBossJMSSource", "getTopicConnectionFactory", "HA: Unable to create TopicConnectionFactory. " + e.getMessage());
		}
		return tcf;
	}

	@Override
	public Topic getTopicName(InitialContext initialContext, String topicName) throws NamingException {
		topic = (Topic) initialContext.lookup(topicName);
		return topic;
	}

	@Override
	public TopicConnectionFactory setClientID(String topicConnectionUserName, TopicConnectionFactory topicConnectionFactory) {
		// no need to set the clientId for JBOSS
		return topicConnectionFactory;
	}

}
