package com.brirador.utils.jms;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.management.MBeanServerInvocationHandler;

import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.management.TopicControl;
import org.junit.Test;

/**
 * The server hands JMSCleanUp the clients its heartbeat sweep found gone; one gone for the
 * time-out loses its durable subscription, one back in time keeps it.
 */
public class JMSCleanUpTest {

    private static final MessageListener IGNORE = new MessageListener() {
        public void onMessage(Message message) {
        }
    };

    /** Subscription names on the topic, as the broker's management lists them. */
    private static List<String> subscriptions(TopicControl topic) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Object subscription : topic.listDurableSubscriptions()) {
            names.add((String) ((Object[]) subscription)[2]);
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void staleSubscriptionIsRemoved() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("BasketServer_JMS_CLIENT_TIMEOUT", "2000");
        StandInBroker.start(StandInBroker.freePort(), settings);
        TopicControl topic = MBeanServerInvocationHandler.newProxyInstance(ManagementFactory.getPlatformMBeanServer(),
            ObjectNameBuilder.DEFAULT.getJMSTopicObjectName("serverPublishTopic"), TopicControl.class, false);

        JMSSource source = JMSSource.getInstance();
        for (String subId : new String[] { "carol", "dave" }) {
            source.createDurableSubscriber("topic/serverPublishTopic", subId, false, subId + " = 'Y'", false, IGNORE);
            source.disposeSubscriber(subId);
        }
        assertEquals(Arrays.asList("carol", "dave"), subscriptions(topic));

        // Dave is back before his time-out, carol is not; the clean-up runs every 20 seconds.
        JMSCleanUp cleanUp = JMSCleanUp.getInstance();
        cleanUp.check(Arrays.asList("dave"), Collections.emptyMap());
        cleanUp.check(Arrays.asList("carol"), Collections.singletonMap("dave", "connected again"));
        for (long end = System.currentTimeMillis() + 45000; subscriptions(topic).size() > 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(Arrays.asList("dave"), subscriptions(topic));
    }
}
