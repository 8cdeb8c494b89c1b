/*
 * Receives binary messages from a Client connected to the configured servers, decodes each into a
 * ReliableDeliveryMessage and appends it to an in-memory FIFO queue. Consumers take messages from
 * the head of the queue either by calling receive or through one background thread, started by
 * setMessageListener, that passes each message to the listener. All consumers share the one queue,
 * so each message goes to only one of them. Access to the queue is guarded by the queue's own
 * monitor, and notifyAll wakes any waiting consumers.
 */
package com.brirador.utils.jms.reliabledelivery;

import com.brirador.basketserver.HAState;
import com.brirador.basketserver.ServerStartupProcess;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicSubscriber;

public class ReliableDeliveryTopicSubscriber implements TopicSubscriber {
	private class ByteArrayMessageListener implements ClientMessageListener{
		public void onMessage(long sequenceNumber, boolean possibleDuplicate,byte[] binaryMessage){
			try{
				// possibleDuplicate becomes the JMSRedelivered property. A decoding failure is
				// logged and the message is dropped, so no exception reaches the client callback.
				ReliableDeliveryMessage message = new ReliableDeliveryMessage (possibleDuplicate,binaryMessage);
				synchronized (messageQueue) {
					messageQueue.add(message);
					messageQueue.notifyAll();
				}
			}catch (Throwable throwable){
				Log.error(
					"ReliableDeliveryTopicSubscriber.ByteArrayMessageListener", 
					"onMessage",
					throwable);
			}
		}
	}
	private class MessageListenerThread extends Thread{
		public void run (){
			// Loops for the life of the process; an exception thrown by the listener is logged,
			// and the loop then takes the next message.
			while (true){
				try{
					ReliableDeliveryMessage message = null;
					synchronized (messageQueue){
						while (messageQueue.size() == 0){
							messageQueue.wait();
						}
						message = (ReliableDeliveryMessage)messageQueue.remove(0);						
					}
					messageListener.onMessage(message);
				}catch (Throwable throwable){
					Log.error(
						"ReliableDeliveryTopicSubscriber.ByteArrayMessageListener", 
						"onMessage",
						throwable);
				}
			}
		}
	}
	private Client client;
	private javax.jms.MessageListener messageListener;
	private ArrayList<ReliableDeliveryMessage> messageQueue = new ArrayList<ReliableDeliveryMessage>();
	private MessageListenerThread messageListenerThread;
	private javax.jms.Topic topic;
	public ReliableDeliveryTopicSubscriber (javax.jms.Topic topic,String id){
		this.topic = topic;
		PropertyFile propertyFile = PropertyFile.getInstance();
		String[] hosts = propertyFile.getBasketServerHosts();
		// Ports are paired with hosts by index, e.g. hosts a,b with "7001,7002" give a:7001 and
		// b:7002. Fewer ports than hosts throws ArrayIndexOutOfBoundsException, and a space after
		// a comma makes parseInt fail.
		String[] ports = propertyFile.getProperty("RELIABLE_MESSAGING_PORT").split(",");
		EndPoint[] servers = new EndPoint[hosts.length];
		for (int i = 0;i < servers.length;i++){
			servers[i] = new EndPoint (hosts[i],Integer.parseInt(ports[i])); 
		}
		client = new Client (id,servers,new ByteArrayMessageListener());
		client.start();
	}
	public boolean getNoLocal() throws javax.jms.JMSException {
		return false;
	}
	public javax.jms.Topic getTopic() throws javax.jms.JMSException {
		return topic;
	}
	public void close() throws javax.jms.JMSException {
		// The client is disposed only on a primary HA server; in every other case close leaves the
		// client running.
		if (PropertyFile.getInstance().isHA() && PropertyFile.getInstance().isServer() &&
			ServerStartupProcess.getInstance().getHAState() == HAState.PRIMARY){
			client.dispose();
		}
	}
	public javax.jms.MessageListener getMessageListener()
			throws javax.jms.JMSException {
		return messageListener;
	}
	public java.lang.String getMessageSelector()throws javax.jms.JMSException {
		return null;
	}
	public Message receive() throws JMSException {
		ReliableDeliveryMessage message = null;
		synchronized (messageQueue){
			while (messageQueue.size() == 0){
				try {
					// On interrupt, the interrupt flag is restored and null is returned instead of
					// a message.
					messageQueue.wait();
				}catch (InterruptedException exception){
					Thread.currentThread().interrupt();
					return null;
				}
			}
			message = (ReliableDeliveryMessage)messageQueue.remove(0);						
		}
		return message;
	}
	public Message receive(long time) throws JMSException {
		ReliableDeliveryMessage message = null;
		synchronized (messageQueue){
			// Waits at most once, so a timeout, a spurious wake-up or another consumer taking the
			// message all yield null. A time of 0 waits without limit, as Object.wait does.
			if (messageQueue.size() == 0){
				try {
					messageQueue.wait(time);
				}catch (InterruptedException exception){
					Thread.currentThread().interrupt();
				}
			}
			if (messageQueue.size() > 0){
				message = (ReliableDeliveryMessage)messageQueue.remove(0);						
			}
		}
		return message;
	}
	public Message receiveNoWait () throws JMSException {
		// wait(0) would block until a message arrives, so take one only if present
		synchronized (messageQueue){
			return messageQueue.size() > 0 ? messageQueue.remove(0) : null;
		}
	}
	public synchronized void setMessageListener(
			javax.jms.MessageListener messageListener) throws javax.jms.JMSException {
		// Only the first call sets the listener and starts the thread; later calls change nothing,
		// not even the listener.
		if (messageListenerThread == null){
			this.messageListener = messageListener;
			messageListenerThread = new MessageListenerThread ();
			messageListenerThread.start();
		}
	}

}
