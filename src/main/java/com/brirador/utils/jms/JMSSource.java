package com.brirador.utils.jms;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.jmsdrivers.IJMSDrivers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The JMS access of this process (one, getInstance). The settings are those of the property file,
 * or those handed to setJndiProperties: the java.naming.* keys (factory and provider URL brought
 * to the application server's remote naming by JMSJNDIPropertiesUtil), JMS_CONNECTION_FACTORY
 * (JNDI name, default ConnectionFactory) and JMS_DRIVER (the IJMSDrivers class, default the
 * application server's). The connection is made on first use.
 *
 * Publishers are pooled under an id, all on one connection. Each durable subscriber has a
 * connection of its own whose client ID is the subscriber id and topic ("u1_serverPublishTopic"),
 * unique to that subscriber: the same id may subscribe to several topics, and any process knowing
 * the id can remove the subscription (forceUnsubscribe). The subscription name is the subscriber
 * id. A subscriber whose connection fails is reconnected, and the JMSStatusListener told.
 */
public class JMSSource {

    private static final String className = "com.brirador.utils.jms.JMSSource";

    public static final String JMS_DRIVER = "JMS_DRIVER";
    public static final String DEFAULT_JMS_DRIVER = "com.aldavio.jmsdrivers.jboss.JBossJMSSource";
    public static final String JMS_CONNECTION_FACTORY = "JMS_CONNECTION_FACTORY";

    private static final String JNDI_PREFIX = "java.naming.";
    private static final String TOPIC_CONTEXT = "topic/";

    private static JMSSource instance;
    private static Properties jndiProperties;
    private static String topicConnectionUserName;

    /**
     * A pooled publisher: taken with getAvailablePublisher, given back with releasePublisher.
     */
    public static class Publisher {
        private final String id;
        private final LinkedBlockingQueue<Publisher> pool;
        private final TopicSession session;
        private final TopicPublisher topicPublisher;

        private Publisher(String id, LinkedBlockingQueue<Publisher> pool, TopicSession session, TopicPublisher topicPublisher) {
            this.id = id;
            this.pool = pool;
            this.session = session;
            this.topicPublisher = topicPublisher;
        }

        private void close() {
            try {
                session.close();
            } catch (JMSException e) {
                Log.warning(className, "Publisher.close", id + ": " + e.getMessage());
            }
        }
    }

    private class Subscriber implements ExceptionListener, MessageListener {
        private final String topicName;
        private final Topic topic;
        private final String subscriberId;
        private final boolean transacted;
        private final String messageSelector;
        private final boolean noLocal;
        private final MessageListener listener;
        private TopicConnection connection;
        private TopicSession session;
        private volatile boolean closed;

        private Subscriber(String topicName, Topic topic, String subscriberId, boolean transacted, String messageSelector, boolean noLocal,
                MessageListener listener) {
            this.topicName = topicName;
            this.topic = topic;
            this.subscriberId = subscriberId;
            this.transacted = transacted;
            this.messageSelector = messageSelector;
            this.noLocal = noLocal;
            this.listener = listener;
        }

        private String description() {
            return "JMS subscriber " + subscriberId + " on " + topicName;
        }

        /** Called with the JMSSource locked. */
        private void open() throws JMSException {
            TopicConnection newConnection = openConnection(clientID(subscriberId, topicName));
            try {
                TopicSession newSession = newConnection.createTopicSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
                TopicSubscriber topicSubscriber = newSession.createDurableSubscriber(topic, subscriberId, messageSelector, noLocal);
                topicSubscriber.setMessageListener(this);
                newConnection.setExceptionListener(this);
                newConnection.start();
                connection = newConnection;
                session = newSession;
            } catch (JMSException e) {
                closeQuietly(newConnection);
                throw e;
            }
        }

        /** Called with the JMSSource locked. The durable subscription stays. */
        private void close() {
            closed = true;
            closeQuietly(connection);
            connection = null;
        }

        public void onMessage(Message message) {
            listener.onMessage(message);
            if (transacted) {
                try {
                    session.commit();
                } catch (JMSException e) {
                    Log.error(className, "onMessage", description(), e);
                }
            }
        }

        public void onException(JMSException exception) {
            if (closed) {
                return;
            }
            Log.warning(className, "onException", description() + " lost its connection: " + exception.getMessage());
            Thread reconnectThread = new Thread("JMSSource reconnect " + subscriberId) {
                public void run() {
                    reconnect();
                }
            };
            reconnectThread.setDaemon(true);
            reconnectThread.start();
        }

        private void reconnect() {
            synchronized (JMSSource.this) {
                closeQuietly(connection);
                connection = null;
            }
            long delay = PropertyFile.getInstance().getBasketServerReconnectDuration(1000);
            for (int attempt = 1; !closed; attempt++) {
                JMSStatusListener status = statusListener;
                if (status != null) {
                    status.connectionLost(description(), delay, attempt);
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    synchronized (JMSSource.this) {
                        if (closed || factory == null) {
                            return;
                        }
                        open();
                    }
                    Log.notice(className, "reconnect", description() + " reconnected.");
                    status = statusListener;
                    if (status != null) {
                        status.connectionReestablished(description());
                    }
                    return;
                } catch (JMSException e) {
                    Log.notice(className, "reconnect", description() + ", attempt " + attempt + ": " + e.getMessage());
                }
            }
        }
    }

    private IJMSDrivers driver;
    private InitialContext context;
    private TopicConnectionFactory factory;
    private TopicConnection publishingConnection;
    private String userName;
    private String password;
    private final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
    private final Map<String, LinkedBlockingQueue<Publisher>> publishers = new ConcurrentHashMap<String, LinkedBlockingQueue<Publisher>>();
    private static final Publisher DISPOSED = new Publisher(null, null, null, null);
    private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
    private volatile JMSStatusListener statusListener;
    private final Object endOfQueueLock = new Object();
    private boolean endOfQueue;

    private JMSSource() {
    }

    public static synchronized JMSSource getInstance() {
        if (instance == null) {
            instance = new JMSSource();
        }
        return instance;
    }

    /**
     * Settings to read instead of the property file's, from the next connection on.
     */
    public static synchronized void setJndiProperties(Properties properties) {
        jndiProperties = properties;
    }

    /**
     * The user the connections log in as, from the next connection on; by default the JNDI
     * principal, if any.
     */
    public static synchronized void setTopicConnectionUserName(String userName) {
        topicConnectionUserName = userName;
    }

    private static synchronized Properties getSettings() {
        return jndiProperties != null ? jndiProperties : PropertyFile.getInstance().getProperties();
    }

    /**
     * Fiorano binds topics without the "topic/" context: under a Fiorano naming factory
     * "topic/serverPublishTopic" gives "serverPublishTopic". Otherwise the name is kept.
     */
    public static String adjustForFiorano(String topicName) {
        String namingFactory = getSettings().getProperty(Context.INITIAL_CONTEXT_FACTORY, "");
        if (namingFactory.toLowerCase().contains("fiorano") && topicName.startsWith(TOPIC_CONTEXT)) {
            return topicName.substring(TOPIC_CONTEXT.length());
        }
        return topicName;
    }

    private static String clientID(String subscriberId, String topicName) {
        return subscriberId + "_" + topicName.substring(topicName.lastIndexOf('/') + 1);
    }

    private static void closeQuietly(TopicConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                Log.warning(className, "closeQuietly", e.getMessage());
            }
        }
    }

    private synchronized void connect() throws JMSException, NamingException {
        if (factory != null) {
            return;
        }
        Properties settings = getSettings();
        Properties jndi = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(JNDI_PREFIX)) {
                jndi.setProperty(key, settings.getProperty(key).trim());
            }
        }
        jndi.setProperty(Context.INITIAL_CONTEXT_FACTORY, JMSJNDIPropertiesUtil.convertNamingFactoryInitial(jndi.getProperty(Context.INITIAL_CONTEXT_FACTORY)));
        String providerURL = JMSJNDIPropertiesUtil.convertNamingProviderURL(jndi.getProperty(Context.PROVIDER_URL));
        if (providerURL != null) {
            jndi.setProperty(Context.PROVIDER_URL, providerURL);
        }

        String driverName = settings.getProperty(JMS_DRIVER, DEFAULT_JMS_DRIVER).trim();
        try {
            driver = (IJMSDrivers) Class.forName(driverName).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            JMSException jmsException = new JMSException("Cannot load the JMS driver " + driverName + ": " + e);
            jmsException.setLinkedException(e);
            throw jmsException;
        }
        context = driver.getIntialContext(jndi);
        if (context == null) {
            context = new InitialContext(jndi);
        }
        userName = topicConnectionUserName != null ? topicConnectionUserName : jndi.getProperty(Context.SECURITY_PRINCIPAL);
        password = jndi.getProperty(Context.SECURITY_CREDENTIALS);

        String factoryName = settings.getProperty(JMS_CONNECTION_FACTORY, "ConnectionFactory").trim();
        boolean connected = false;
        try {
            TopicConnectionFactory topicConnectionFactory = driver.getTopicConnectionFactory(context, factoryName, userName);
            if (topicConnectionFactory == null) {
                throw new JMSException("No topic connection factory " + factoryName + " at " + providerURL);
            }
            publishingConnection = driver.getTopicConnection(driver.setClientID(userName, topicConnectionFactory), userName, password);
            factory = topicConnectionFactory;
            connected = true;
        } finally {
            if (!connected) {
                try {
                    context.close();
                } catch (NamingException e) {
                    Log.warning(className, "connect", e.getMessage());
                }
                context = null;
            }
        }
        Log.notice(className, "connect", "Connected to JMS at " + providerURL + " through " + driverName + ".");
    }

    private synchronized TopicConnection openConnection(String clientID) throws JMSException {
        TopicConnection connection = driver.getTopicConnection(driver.setClientID(clientID, factory), userName, password);
        try {
            if (connection.getClientID() == null) {
                connection.setClientID(clientID);
            }
        } catch (JMSException e) {
            closeQuietly(connection);
            throw e;
        }
        return connection;
    }

    private synchronized Topic getTopic(String topicName) throws JMSException, NamingException {
        connect();
        String name = adjustForFiorano(topicName);
        Topic topic = topics.get(name);
        if (topic == null) {
            topic = driver.getTopicName(context, name);
            topics.put(name, topic);
        }
        return topic;
    }

    /**
     * The topics publishers or subscribers of this process have used.
     */
    public synchronized List<String> getActiveTopicNames() {
        return new ArrayList<String>(topics.keySet());
    }

    /**
     * Makes sure JMS is connected (connecting now if nothing has yet), so that the caller starts
     * its work only once messages can be sent and received. Throws when the broker is not there.
     */
    public synchronized void readyToSendAndReceiveMessages() throws JMSException, NamingException {
        connect();
        publishingConnection.start();
        Log.notice(className, "readyToSendAndReceiveMessages", "JMS ready to send and receive messages.");
    }

    // Publishing

    /**
     * A pool of poolSize publishers (at least one) on the topic under publisherId, replacing an
     * earlier pool of that id.
     */
    public synchronized void createPublisher(String topicName, String publisherId, boolean transacted, int poolSize) throws JMSException, NamingException {
        Topic topic = getTopic(topicName);
        disposePublisher(publisherId);
        LinkedBlockingQueue<Publisher> pool = new LinkedBlockingQueue<Publisher>();
        for (int i = 0; i < Math.max(1, poolSize); i++) {
            TopicSession session = publishingConnection.createTopicSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
            pool.add(new Publisher(publisherId, pool, session, session.createPublisher(topic)));
        }
        publishers.put(publisherId, pool);
        Log.notice(className, "createPublisher", publisherId + ": " + pool.size() + " publishers on " + topicName + ".");
    }

    /**
     * Takes a publisher of the pool, waiting while all are taken.
     */
    public Publisher getAvailablePublisher(String publisherId) throws JMSException, InterruptedException {
        LinkedBlockingQueue<Publisher> pool = publishers.get(publisherId);
        if (pool == null) {
            throw new JMSException("No publisher " + publisherId);
        }
        Publisher publisher = pool.take();
        if (publisher == DISPOSED) {
            pool.offer(publisher);
            throw new JMSException("Publisher " + publisherId + " disposed");
        }
        return publisher;
    }

    /**
     * Gives a publisher back to its pool; null is ignored.
     */
    public void releasePublisher(Publisher publisher) {
        if (publisher == null) {
            return;
        }
        if (publishers.get(publisher.id) == publisher.pool) {
            publisher.pool.offer(publisher);
        } else {
            publisher.close();
        }
    }

    public ObjectMessage createObjectMessage(Publisher publisher) throws JMSException {
        return publisher.session.createObjectMessage();
    }

    public TextMessage createTextMessage(Publisher publisher, String text) throws JMSException {
        return publisher.session.createTextMessage(text);
    }

    /**
     * Publishes persistent, at default priority, living BasketServer_TIME_TO_LIVE (default one
     * hour).
     */
    public void publish(Message message, Publisher publisher) throws JMSException {
        long timeToLive = PropertyFile.getInstance().getBasketServerTimeToLive(3600000);
        publisher.topicPublisher.publish(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, timeToLive);
        if (publisher.session.getTransacted()) {
            publisher.session.commit();
        }
    }

    public Set<String> getActivePublisherIds() {
        return new HashSet<String>(publishers.keySet());
    }

    /**
     * Closes the pool; publishers taken from it are closed when released.
     */
    public void disposePublisher(String publisherId) {
        LinkedBlockingQueue<Publisher> pool = publishers.remove(publisherId);
        if (pool != null) {
            Publisher publisher;
            while ((publisher = pool.poll()) != null) {
                publisher.close();
            }
            pool.offer(DISPOSED);
        }
    }

    // Subscribing

    /**
     * Subscribes durably as subscriberId to the topic, replacing this process's earlier
     * subscriber of that id on it. Messages go to the listener from now on, and the ones the
     * subscription kept meanwhile first. A subscription made before with another selector or
     * noLocal starts anew, without what it kept.
     */
    public synchronized void createDurableSubscriber(String topicName, String subscriberId, boolean transacted, String messageSelector, boolean noLocal,
            MessageListener listener) throws JMSException, NamingException {
        Topic topic = getTopic(topicName);
        closeSubscribers(subscriberId, topicName);
        Subscriber subscriber = new Subscriber(topicName, topic, subscriberId, transacted, messageSelector, noLocal, listener);
        subscriber.open();
        subscribers.add(subscriber);
        Log.notice(className, "createDurableSubscriber", subscriber.description() + " subscribed, selector " + messageSelector + ".");
    }

    /**
     * Closes this process's subscribers of the id, on all topics; their subscriptions stay and
     * keep the messages for them.
     */
    public synchronized void disposeSubscriber(String subscriberId) {
        closeSubscribers(subscriberId, null);
    }

    /** Of the given topic, or of all when null. */
    private void closeSubscribers(String subscriberId, String topicName) {
        for (Iterator<Subscriber> it = subscribers.iterator(); it.hasNext();) {
            Subscriber subscriber = it.next();
            if (subscriber.subscriberId.equals(subscriberId)
                    && (topicName == null || adjustForFiorano(topicName).equals(adjustForFiorano(subscriber.topicName)))) {
                subscriber.close();
                it.remove();
            }
        }
    }

    /**
     * Removes the durable subscription of subscriberId to the topic, and what it kept. With force,
     * a subscriber this process holds on it is closed first; otherwise an open one makes this
     * fail. No subscription there is not an error.
     */
    public synchronized void forceUnsubscribe(String topicName, String subscriberId, boolean force) throws JMSException, NamingException {
        connect();
        if (force) {
            closeSubscribers(subscriberId, topicName);
        }
        TopicConnection connection = openConnection(clientID(subscriberId, topicName));
        try {
            connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).unsubscribe(subscriberId);
            Log.notice(className, "forceUnsubscribe", "Removed the subscription of " + subscriberId + " to " + topicName + ".");
        } catch (InvalidDestinationException e) {
            Log.info(className, "forceUnsubscribe", subscriberId + " has no subscription to " + topicName + ".");
        } finally {
            closeQuietly(connection);
        }
    }

    public void setJMSStatusListener(JMSStatusListener listener) {
        statusListener = listener;
    }

    // End of queue: a marker message this process sends itself; when it comes back, all that was
    // queued before it has been received.

    public void resetEndOfQueueFlag() {
        synchronized (endOfQueueLock) {
            endOfQueue = false;
        }
    }

    public void notifyEndOfQueue() {
        synchronized (endOfQueueLock) {
            endOfQueue = true;
            endOfQueueLock.notifyAll();
        }
    }

    public void waitForEndOfQueueMessage() throws InterruptedException {
        synchronized (endOfQueueLock) {
            while (!endOfQueue) {
                endOfQueueLock.wait();
            }
        }
    }

    /**
     * Closes subscribers (their subscriptions stay), publishers and the connection. A later call
     * connects again.
     */
    public synchronized void dispose() {
        for (Subscriber subscriber : subscribers) {
            subscriber.close();
        }
        subscribers.clear();
        for (String publisherId : getActivePublisherIds()) {
            disposePublisher(publisherId);
        }
        closeQuietly(publishingConnection);
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                Log.warning(className, "dispose", e.getMessage());
            }
        }
        publishingConnection = null;
        context = null;
        factory = null;
        driver = null;
        topics.clear();
        Log.notice(className, "dispose", "JMS disposed.");
    }
}
