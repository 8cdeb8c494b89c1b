/*
 * Publishes batches of 5000 identical object messages and prints the publish rate of each batch.
 * It configures properties and logging, creates a ReliableDeliveryTopicPublisher through the
 * session, calls initServer on it and waits five seconds. Each message wraps an Execution built
 * from a fixed pipe-delimited string in a MessageBean and an InvokeMethodMessage, with set and
 * index properties matching what TestClient reads. After each batch it sleeps 20 seconds and
 * increments the set number.
 */
package com.brirador.utils.jms.reliabledelivery;

import com.brirador.base.MessageBean;
import com.brirador.basketserver.InvokeMethodMessage;
import com.brirador.message.Execution;
import com.brirador.message.Message;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jms.ObjectMessage;
import javax.jms.TopicSession;

public class TestServer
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

		//initialize the server connection
		ReliableDeliveryTopicConnection topicConnection = new ReliableDeliveryTopicConnection();
		TopicSession topicSession = topicConnection.createTopicSession(false, 0);
		// The cast relies on this session's createPublisher returning a
		// ReliableDeliveryTopicPublisher, which provides initServer.
		ReliableDeliveryTopicPublisher topicPublisher = (ReliableDeliveryTopicPublisher)topicSession.createPublisher(null);
		topicPublisher.initServer();

		System.out.println("Creating test message...");
		Thread.sleep(5000);

		int set = 0;

		while(true)
		{
			System.out.println(new Date() + ": Publishing 5000 messages...");
			long startTime = System.currentTimeMillis();

			for(int i = 0; i < 5000; i++)
			{
				String fixStr = "8=FIX.4.2|9=0264|35=D|34=651|49=GHIJKL|56=ABCDEF|52=20070625-08:15:28|50=DEF|57=ABC|22=5|48=ABCD.E|55=CDI FP|1=54461|21=2|109=20070625_40672937|60=20070625-08:15:29|15=PW|11=3734005|126=20070625-12:15:00|168=20070625-08:15:31|63=0|59=0|54=2|40=1|38=4000|847=1|775=0|9623=0|10=124|";
				// The string is split with "|" as the field separator.
				Execution execution = new Execution(fixStr, "|");

				List<Message> messageList = new ArrayList<Message>();
				messageList.add(execution);

				MessageBean messageBean = new MessageBean("basket-1", "wave-1", (short)2, messageList);
				InvokeMethodMessage invokeMethodMessage = new InvokeMethodMessage(66, new Object[] {messageBean}, null, "basket-1");

				ObjectMessage message = topicSession.createObjectMessage();
				// The property is named after the durable subscriber name TestClient uses.
				message.setStringProperty("client-1", "Y");
				message.setIntProperty("set", set);
				message.setIntProperty("index", i);
				message.setObject(invokeMethodMessage);
				// Delivery mode, priority and time to live are all passed as 0.
				topicPublisher.publish(message, 0, 0, 0);
			}

			long endTime = System.currentTimeMillis();
			long duration = (endTime - startTime);
			// Same formula as the client: 5000 messages over the elapsed ms, scaled to seconds.
			double rate = 5000000.0 / (double)duration;
			System.out.println("Publish rate = " + rate + " msg/sec");

			try
			{
				Thread.sleep(20000);
			}
			catch(Throwable t)
			{
			}

			set++;
		}
	}
}
