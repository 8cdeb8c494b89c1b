package com.brirador.utils.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's publisher and clients' durable subscribers on the stand-in broker, with the
 * selector a client subscribes with: "(originator <> 'ID' AND filter = 'N') OR ID = 'Y'".
 */
public class JMSSourceTest {

    private static final String TOPIC = "topic/serverPublishTopic";
    private static final String PUBLISHER = "ServerSideJMSRMIDriver/publisher";

    /**
     * Queues the text of each message received; if reading it fails, the error text is queued
     * instead, so the test sees a mismatch rather than a silent wait.
     */
    private static class Received implements MessageListener {
        private final LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<String>();

        public void onMessage(Message message) {
            try {
                texts.add((String) ((ObjectMessage) message).getObject());
            } catch (Exception e) {
                texts.add(e.toString());
            }
        }

        /**
         * Waits up to 10 seconds and returns null if nothing arrives.
         */
        String next() throws InterruptedException {
            return texts.poll(10, TimeUnit.SECONDS);
        }
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        StandInBroker.start(StandInBroker.freePort(), new Properties());
        JMSSource.getInstance().createPublisher(TOPIC, PUBLISHER, false, 2);
    }

    private static String selector(String subId) {
        // For "bob" this gives "(originator <> 'bob' AND filter = 'N') OR bob = 'Y'".
        return "(originator <> '" + subId + "' AND filter = 'N') OR " + subId + " = 'Y'";
    }

    private static void publish(String text, String originator, String property, String value) throws Exception {
        JMSSource source = JMSSource.getInstance();
        JMSSource.Publisher publisher = source.getAvailablePublisher(PUBLISHER);
        try {
            ObjectMessage message = source.createObjectMessage(publisher);
            message.setStringProperty("originator", originator);
            message.setStringProperty(property, value);
            message.setObject(text);
            source.publish(message, publisher);
        } finally {
            // Returned to the pool in finally so a failed publish does not hold the publisher.
            source.releasePublisher(publisher);
        }
    }

    @Test
    public void messageReachesTheDurableSubscriberWhoseSelectorMatches() throws Exception {
        JMSSource source = JMSSource.getInstance();
        Received alice = new Received();
        Received bob = new Received();
        source.createDurableSubscriber(TOPIC, "alice", false, selector("alice"), false, alice);
        source.createDurableSubscriber(TOPIC, "bob", false, selector("bob"), false, bob);

        // Kept for alice while she is away.
        source.disposeSubscriber("alice");
        // Published while alice has no subscriber; it is delivered after she subscribes again
        // under the same durable name.
        publish("for alice", "server", "alice", "Y");
        source.createDurableSubscriber(TOPIC, "alice", false, selector("alice"), false, alice);
        assertEquals("for alice", alice.next());

        // Bob's own broadcast reaches alice and not him; what he gets next is the one for him.
        publish("from bob", "bob", "filter", "N");
        // Matches only bob's selector through bob = 'Y'; alice's fails because filter and alice
        // are unset.
        publish("for bob", "server", "bob", "Y");
        assertEquals("from bob", alice.next());
        assertEquals("for bob", bob.next());
        // Alice gets one second for anything extra; bob's queue is checked without waiting, since
        // bob.next() has already returned.
        assertNull(alice.texts.poll(1, TimeUnit.SECONDS));
        assertNull(bob.texts.poll());
    }
}
