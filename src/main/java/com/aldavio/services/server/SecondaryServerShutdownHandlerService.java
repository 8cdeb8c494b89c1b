/*
 * Lets a remote operator shut this secondary server down by listening on a JMS topic for shutdown
 * and cancel requests aimed at the current user. start must run first: it records the user ID,
 * setup looks up a topic connection and the topic through JNDI, and startListening subscribes this
 * object as the listener. onMessage narrows incoming object messages to maps from the user metrics
 * algorithm and passes them to processShutdown, which schedules or cancels a single pending
 * TimerTask on the shared timer. When that task fires it asks the startup process to shut the
 * secondary down; stop cancels the timer and closes the connection.
 */
package com.aldavio.services.server;

import com.brirador.basketserver.SecondaryServerStartupProcess;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.StringUtils;
import com.brirador.utils.jms.JMSJNDIPropertiesUtil;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;

import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

public class SecondaryServerShutdownHandlerService extends AbstractService implements MessageListener
{
    private static final String CLASS_NAME = SecondaryServerShutdownHandlerService.class.getName();
    private static final String SERVICE_NAME = "SHUTDOWN_HANDLER_SERVICE";

    private static final String topicName =  "topic/configTopic";

    /**
     * Its background thread runs the scheduled shutdown; once stop cancels it, no further task can
     * be scheduled on it.
     */
    private Timer timer = new Timer();
    /**
     * Holds the one pending shutdown task; while it is non-null a new shutdown request does not
     * schedule another.
     */
    private TimerTask timerTask;
    private String userID;
    private Topic topic;
    private TopicConnection conn;
    private TopicSession session;
    private TopicSubscriber topicSubscriber;
    private String jbossHost; // host currently connected to, used for logging purposes

    public SecondaryServerShutdownHandlerService( )
    {
        super(SERVICE_NAME, "Shutdown Handler Service", "Automatic");
    }

    public void onMessage(Message message)
    {
        try
        {
            // Only ObjectMessage payloads are considered; other JMS message types are dropped
            // without logging.
            if ( !( message instanceof ObjectMessage ) )
            {
                return;
            }

            ObjectMessage objMessage = (ObjectMessage) message;
            Object obj = objMessage.getObject();
            if (obj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) obj;
                String source = (String) map.get("source");
                String target = (String) map.get("target");
                // Both routing keys must match; a missing key reads as null and fails the check.
                if ("UserMetricsAlgorithm".equals(source) &&
                    "UserMetricsMonitorAlgorithm".equals(target)) {
                    processShutdown( map );
                }
            }
        } catch (Exception e) {
            // Exceptions from payload extraction or processShutdown end up here and are logged,
            // not passed back to the JMS provider. Examples are a missing userids entry, or a null
            // method when no task is pending.
            Log.error(CLASS_NAME, "onMessage",
                      "Exception occured on OnMessage  " + topicName + " Reason : " + e.getMessage(), e ) ;
        }
    }

    public void start() throws Exception
    {
        // The user ID must be known before messages arrive, since processShutdown compares each
        // targeted ID against it.
        userID = ZConnection.getInstance().getUserProfile().getUserId();
        setup();
        startListening();
    }

    public void stop() throws Exception
    {
        if (timer != null)
        {
            // Cancelling discards any pending shutdown task, so a scheduled shutdown does not fire
            // after stop.
            timer.cancel();
        }
        if (conn != null)
        {
            // Closing the connection also closes its session and subscriber, which ends message
            // delivery.
            conn.close();
            conn = null;
        }
    }

    private void setup()
            throws Exception
    {
        final PropertyFile propFile = PropertyFile.getInstance();

        String namingFactoryInitialKey = Context.INITIAL_CONTEXT_FACTORY;
        String namingFactoryInitialValue = JMSJNDIPropertiesUtil.convertNamingFactoryInitial(
                propFile.getProperty(namingFactoryInitialKey));

        String namingFactoryUrlKey = Context.PROVIDER_URL;
        // The provider URL from the properties is normalised; when it is blank, the local host
        // address is used instead and normalised the same way.
        jbossHost = JMSJNDIPropertiesUtil.convertNamingProviderURL( propFile.getProperty(namingFactoryUrlKey)) ;
        if ( StringUtils.isNullOrWhitespace( jbossHost ) )
        {
            jbossHost = InetAddress.getLocalHost().getHostAddress();
            jbossHost = JMSJNDIPropertiesUtil.convertNamingProviderURL ( jbossHost );
        }
        
        Properties props = new Properties();
        props.setProperty(namingFactoryInitialKey, namingFactoryInitialValue);
        props.setProperty(namingFactoryUrlKey, jbossHost);
        
        // The context is needed only for the two lookups and is closed in finally, while the
        // connection it produced stays open in conn for startListening.
        Context context = new InitialContext(props);
        try
        {
            TopicConnectionFactory tcf = (TopicConnectionFactory) context.lookup("ConnectionFactory");
            conn = tcf.createTopicConnection();
            
            topic = (Topic) context.lookup(topicName);
        }
        finally
        {
            context.close();
        }
    }
    
    private void startListening() {
        try
        {
            // Non-transacted with automatic acknowledgement, so each message is acknowledged once
            // onMessage returns.
            session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            conn.start();
            topicSubscriber = session.createSubscriber(topic);
            topicSubscriber.setMessageListener(this);
            Log.notice( CLASS_NAME, "startListening", "SecondaryServerShutdownHandlerService listening for messages on JMS " +
                                                      "topic : " + topicName +" on host : " + jbossHost ) ;
        }
        catch (Exception e) {
            // Failures here are logged and not rethrown, so start completes even if nothing will
            // be received, whereas setup failures propagate out of start.
            Log.error(CLASS_NAME, "startListening",
                      "SecondaryServerShutdownHandlerService unable to listen on JMS topic " + topicName
                      + " on host : " + jbossHost + " due to exception : " + e.getMessage(), e ) ;
        }
    }

    private void processShutdown(Map<String, Object> properties)
    {
        // userids is expected as a String array; the loop stops at the first entry equal to this
        // process's user, so each message is handled at most once.
        String [] userIDs = (String[]) properties.get("userids");
        for (int i = 0; i < userIDs.length; i++)
        {
            if (userID.equals(userIDs[i]))
            {
                String initiatorid = (String) properties.get("initiator");
                String method      = (String)properties.get("method");

                // is this a cancel shutdown notification?
                if ( "cancel".equals( method ) )
                {
                    // A cancel with nothing pending changes nothing apart from the log below.
                    if (timerTask != null)
                    {
                        timerTask.cancel();
                        timerTask = null;
                    }
                }
                else  // ok, it is a shutdown notification
                {
                    // shutdown already scheduled, don't schedule it again
                    if ( timerTask == null && method.startsWith("shutdown") )
                    {
                        // Any method starting with shutdown that is not listed below keeps zero
                        // delay; e.g. shutdown5 gives 5 * 60 * 1000 = 300000 ms and shutdown10
                        // gives 600000 ms.
                        long delay = 0;  // default is immediate shutdown
                        if ( "shutdown10".equals( method ) )
                        {
                            delay = 10 * 60 * 1000;
                        }
                        else if ( "shutdown5".equals( method ) )
                        {
                            delay = 5 * 60 * 1000;
                        }
                        else if ( "shutdown1".equals( method ) )
                        {
                            delay = 1 * 60 * 1000;
                        } else if ( "shutdown".equals( method ) )
                        {
                            delay = 0;
                        }
                        // The field is not cleared when the task runs, so after it fires further
                        // shutdown requests are ignored until a cancel resets it.
                        timerTask = new TimerTask() {
                            public void run() {
                                shutDown();
                            }
                        };
                        timer.schedule(timerTask, delay);
                    }
                }
                // Logged for every request addressed to this user, whether it scheduled, cancelled
                // or changed nothing.
                final String message = (String) properties.get("message" );
                Log.notice( CLASS_NAME, "processShutdown", "message[" + message + "] received from user "
                        + initiatorid );
                break;
            }
        }
    }

    private void shutDown()
    {
        // Called on the timer thread, not on the JMS delivery thread.
        SecondaryServerStartupProcess.getInstance().shutDownSecondary();
    }
}
