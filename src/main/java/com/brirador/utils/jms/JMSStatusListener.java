package com.brirador.utils.jms;

/**
 * Told by JMSSource when the connection of a subscriber is lost and when it is back. The
 * description names the subscriber and its topic.
 */
public interface JMSStatusListener {

    public void connectionLost(String description, long durationBeforeReconnectAttempt, int attemptCount);

    public void connectionReestablished(String description);
}
