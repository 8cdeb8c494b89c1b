package com.brirador.utils.jms.reliabledelivery;

import javax.jms.JMSException;
import javax.jms.Topic;

public class ReliableDeliveryTopic implements Topic{
	/**
	 * Method getTopicName.
	 * @return String
	 * @throws javax.jms.JMSException
	 */
	public String getTopicName () throws JMSException{
		return null;
	}

}
