/*
 * Measures receive throughput as a durable subscriber named client-1. It configures properties and
 * logging, opens a session on ReliableDeliveryTopicConnection and loops on receive. Index 0 of a
 * set starts the timer and records the set; index 4999 of the same set prints the rate.
 */
package com.brirador.utils.jms.reliabledelivery;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.util.Properties;

import javax.jms.Message;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class TestClient
{
	public static void main(String[] args) throws Throwable
	{
		Properties props = new Properties();
		props.put("ROOT", "c:/APPROOT");
		props.put("RELIABLE_MESSAGING_PORT", "4114");
		props.put("RELIABLE_MESSAGING_MAX_MESSAGES", "10000");
		props.put("SAVE_STDOUT", "OFF");
		props.put("SAVE_STDERR", "OFF");
		props.put("STDOUT", "ON");

		PropertyFile propertyFile = PropertyFile.getInstance();
		propertyFile.init(props);
		Log.init(PropertyFile.getInstance().getBasketServerLogDir());

		//initialize the client connection
		ReliableDeliveryTopicConnection topicConnection = new ReliableDeliveryTopicConnection();
		TopicSession topicSession = topicConnection.createTopicSession(false, 0);

		TopicSubscriber topicSubscriber = topicSession.createDurableSubscriber(null, "client-1");

		//receive messages
		long startTime = -1;
		// Stays -1 until an index-0 message arrives, so a set joined midway prints no rate.
		int startSet = -1;

		while(true)
		{
			// Waits up to 1,000,000 ms; a null result on timeout is skipped.
			Message message = topicSubscriber.receive(1000000);

			if(message != null)
			{
				if(message.getIntProperty("index") == 0)
				{
					startTime = System.currentTimeMillis();
					startSet = message.getIntProperty("set");
				}
				else
				{
					if(message.getIntProperty("index") == 4999 && (startSet == message.getIntProperty("set")))
					{
						long endTime = System.currentTimeMillis();
						long duration = (endTime - startTime);
						// 5000 messages times 1000 ms per second over the elapsed ms; for example
						// 2500 ms gives 2000 msg/sec.
						double rate = 5000000.0 / (double)duration;
						System.out.println("Rate = " + rate + " msg/sec");
					}
				}
			}
		}
	}
}
