package com.brirador.basketserver;

import static org.junit.Assert.assertEquals;

import com.brirador.utils.jms.JMSSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.Test;

/**
 * The client IDs the server's start-up clean-up gets from the application server over JMX: the
 * subscriber ids of the durable subscriptions to serverPublishTopic.
 */
public class JMSMetricsUtilityTest {

    @Test
    public void listsClientIDsThroughJMX() throws Exception {
        // JMSMetricsUtility's URL names port 9999: the fixture's broker, under its lock.
        ServerFixture.startBroker(new Properties());

        JMSSource source = JMSSource.getInstance();
        MessageListener ignore = new MessageListener() {
            public void onMessage(Message message) {
            }
        };
        source.createDurableSubscriber("topic/serverPublishTopic", "erin", false, null, false, ignore);
        source.createDurableSubscriber("topic/serverPublishTopic", "frank", false, null, false, ignore);
        source.createDurableSubscriber("topic/secondaryTopic", "gina", false, null, false, ignore);
        source.disposeSubscriber("frank");

        List<String> clientIDs = JMSMetricsUtility.getClientIDs();
        Collections.sort(clientIDs);
        assertEquals(Arrays.asList("erin", "frank"), clientIDs);
    }
}
