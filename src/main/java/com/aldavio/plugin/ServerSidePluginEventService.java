/*
 * Runs a plugin event on the server side: it receives events from a JMS topic, applies them
 * locally when the server is targeted, broadcasts them to clients, and gathers every user's
 * outcome into one reply. `subscribeToPluginEvents` stores a `PluginEventStatus` for each incoming
 * JMS message, keyed by its message id. `handlePluginEvent`, the broadcast timer and
 * `pluginReplyEventReceived` all look that status up to share one aggregated `PluginReplyEvent`
 * and one completion listener. A subscription must therefore record an event before it is handled
 * or replied to. The listener is completed when every expected user has answered, when the
 * broadcast fails, or when the configured timeout runs out. `sendReply` publishes the final reply
 * as a JMS reply to the original message.
 */
package com.aldavio.plugin;

import com.brirador.basketserver.IServerSideProtocolDriver;
import com.brirador.basketserver.ServerSideConnection;
import com.brirador.utils.Log;
import com.brirador.utils.Required;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;
import com.aldavio.library.util.JMSTopic;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.TimeOutException;
import com.aldavio.library.util.TimedStatusListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public class ServerSidePluginEventService extends AbstractService implements PluginEventService {

    /**
     * The key under which the server's own outcome is stored, and the target id that asks for the
     * event to run on the server.
     */
    public static final String userId = "server";

    private IServerSideProtocolDriver serverDriver;

    private JMSTopic topic;

    private MessageListener pluginEventMessageListener;

    /**
     * Written by the JMS delivery thread and read by the handling and reply paths, hence the
     * synchronized map.
     */
    private Map<String, PluginEventStatus> messageIdToEventStatusMap = getMapInstance();

    public ServerSidePluginEventService() {
        super(ServerSidePluginEventService.class.getSimpleName(), "ServerSidePluginEventService handles plugin events from JMS and sends the responses" , "Automatic");
        init();
    }

    private void init()
    {
        try
        {
            // If the topic cannot be created, `topic` and `serverDriver` both stay null. `start`,
            // `stop` and `subscribeToPluginEvents` then do nothing.
            topic = new JMSTopic("topic/configTopic", PropertyFile.getInstance().getNamingProvider(), null); 
        }catch(Exception e)
        {
            Log.logException(5, e);
            return;
        }
        // With no-local set, the subscriber does not receive messages published on this same
        // connection.
        topic.setNoLocal(true);
        serverDriver = ServerSideConnection.getProtocolDriver();
    }

    @Override
    public void start() throws Exception {
        if(topic!=null)
        {
            topic.start();
        }
    }

    @Override
    public void stop() throws Exception {
        if(topic!=null)
        {
            topic.stop();
        }
    }


    @Override
    public void handlePluginEvent(PluginEvent event,StatusListener listener)
    {
        if(event==null)
        {
            listener.failed(event, new NullPointerException("Invalid PluginEvent. PluginEvent is null"));
            return;
        }
        List<String> userIdList=event.getTargetUserIds();
        PluginReplyEvent replyEvent=getPluginReplyEvent(event);
        
        // A global event runs on the server first, and its outcome is recorded under "server". The
        // listener is not completed here: the broadcast path completes it once the clients have
        // answered, the send fails, or the timer expires.
        if(event.containsTargetUserId("global"))
        {
            try
            {
                handleLocally(event);
                Log.info(getClass().getName(), "handlePluginEvent", "Successfully handled event on server : "+event);
                replyEvent.put(userId, new OutcomeEvent(true, "Successfully handled event",null));
            }catch(Exception e)
            {
                Log.logException(5, "Failed to handle event on server : "+event, e);
                replyEvent.put(userId, new OutcomeEvent(false, "Unable to handle event",e));
            }
            Log.info(getClass().getName(), "handlePluginEvent", " BroadCasting to clients with the event "+event);
            broadcastToClients(event,listener);
            return;
        }
        if(event.containsTargetUserId(userId))
        {
            try
            {
                handleLocally(event);
                replyEvent.put(userId, new OutcomeEvent(true, "Successfully handled event",null));
                Log.info(getClass().getName(), "handlePluginEvent", "Successfully handled event on server : "+event);
                
                // The listener is completed directly only when the server is the sole target. With
                // targets ["server","u1"], the server outcome is recorded and the event is then
                // broadcast so that "u1" can answer.
                if(userIdList.size()==1)
                {
                    listener.succeeded(replyEvent);
                    return;
                }
            }catch(Exception e)
            {
                Log.logException(5, "Failed to handle event on server : "+event, e);
                replyEvent.put(userId, new OutcomeEvent(false, "Unable to handle event",e));
                if(userIdList.size()==1)
                {
                    listener.failed(replyEvent,e);
                    return;
                }
            }
        }
        // Reached for events that don't name the server, and for server-plus-client events after
        // the local attempt, whether it succeeded or failed.
        broadcastToClients(event, listener);
    }

    /**
     * Creates the aggregated reply on first use and stores it on the message's status. Every later
     * call for the same message id returns that same object, so local, client and timeout outcomes
     * all end up in one reply.
     */
    private PluginReplyEvent getPluginReplyEvent(PluginEvent pluginEvent)
    {
        PluginEventStatus eventStatus=messageIdToEventStatusMap.get(pluginEvent.getMessageId());
        PluginReplyEvent replyEvent=eventStatus.getReplyEvent();
        if(replyEvent == null)
        {
            replyEvent=new PluginReplyEvent();
            eventStatus.setReplyEvent(replyEvent);
        }
        return replyEvent;
    }

    private void handleLocally(PluginEvent event) throws Exception
    {
        if(event instanceof PluginReloadEvent)
        {
            PluginReloadEvent reloadEvent=(PluginReloadEvent)event;
            PluginManager.getInstance().reloadPlugin(reloadEvent);
        }
    }

    private void broadcastToClients(PluginEvent pluginEvent,StatusListener listener)
    {
        PluginReplyEvent replyEvent=getPluginReplyEvent(pluginEvent);
        try
        {
            // The timer is started before sending. This puts the timed listener on the status
            // before any client reply can arrive, and it also covers a send that blocks.
            startTimer(pluginEvent, replyEvent, listener);
            serverDriver.sendPluginEvent(pluginEvent);

        }catch(Exception e)
        {
            // On a send failure, each user who was expected to answer is marked failed. For a
            // global event these are the currently connected users; otherwise they are the named
            // targets other than the server, whose outcome is already recorded.
            if(pluginEvent.containsTargetUserId("global"))
            {
                Set<String> connectedUsers=null;
                try
                {
                    connectedUsers=serverDriver.getConnectedUsers();
                }catch(Exception e1)
                {
                    connectedUsers=new HashSet<String>();
                    Log.logException(5, e1);
                }
                for(String user:connectedUsers)
                {
                    replyEvent.put(user, new OutcomeEvent(false, "Unable to broadcast event", e));
                }
            }
            else
            {
                for(String targetUser:pluginEvent.getTargetUserIds())
                {
                    if(targetUser.equals(userId))
                    {
                        continue;
                    }
                    replyEvent.put(targetUser, new OutcomeEvent(false, "Unable to broadcast event", e));
                }
            }
            // The timed listener is preferred so that completion goes through the same wrapper as
            // success and timeout. The caller's listener is used only if none was set on the
            // status.
            StatusListener timedListener=messageIdToEventStatusMap.get(pluginEvent.getMessageId()).getListener();
            (timedListener!=null?timedListener:listener).failed(replyEvent,e);
        }
    }

    private void startTimer(final PluginEvent pluginEvent,final PluginReplyEvent replyEvent, final StatusListener listener)
    {
        // Timeout in milliseconds, read from the property file each time a broadcast starts; it
        // defaults to 60000 when the property is absent.
        long timeout = PropertyFile.getInstance().getLong("PLUGIN_EVENT_BROADCAST_TIMEOUT", 60000L, Required.IGNORE);
        TimedStatusListener tsl = new TimedStatusListener("Broadcast Plugin Event to clients", listener, timeout){
            @Override
            protected void timedOut()
            {
                // Users that already answered keep their real outcome; only users who are still
                // silent get a timeout failure added.
                Set<String> userIdSet=replyEvent.getUserIdToOutcomeEvent().keySet();

                if(pluginEvent.containsTargetUserId("global"))
                {
                    Set<String> connectedUsers=null;
                    try
                    {
                        connectedUsers=serverDriver.getConnectedUsers();
                    }catch(Exception e)
                    {
                        connectedUsers=new HashSet<String>();
                        Log.logException(5, e);
                    }
                    for(String connectedUser:connectedUsers)
                    {
                        if(userIdSet.contains(connectedUser))
                        {
                            continue;
                        }
                        replyEvent.put(connectedUser, new OutcomeEvent(false, "Plugin event timed out",new TimeOutException("Event did not process within timeout period")));
                    }
                }
                else
                {
                    for(String targetUser:pluginEvent.getTargetUserIds())
                    {
                        if(userIdSet.contains(targetUser))
                        {
                            continue;
                        }
                        replyEvent.put(targetUser, new OutcomeEvent(false, "Plugin event timed out",new TimeOutException("Event did not process within timeout period")));
                    }
                }
                // This calls the timed listener's own `failed`, passing the filled-in reply so the
                // caller sees a result for every expected user.
                failed(replyEvent,new TimeOutException("Event did not process within timeout period"));
            }
        };
        PluginEventStatus eventStatus=messageIdToEventStatusMap.get(pluginEvent.getMessageId());
        eventStatus.setListener(tsl);
        tsl.startTimer();
    }

    /**
     * Merges one client's outcomes into the aggregated reply, then checks whether the broadcast is
     * complete. For a targeted event, completion compares counts. With targets
     * ["server","u1","u2"], the server's entry plus replies from "u1" and "u2" give 3 keys, which
     * equals 3 targets, so the listener succeeds. For a global event, the keys must cover every
     * user connected at the moment this reply arrives.
     */
    public void pluginReplyEventReceived(PluginReplyEvent replyEvent, String messageId)
    {
        PluginEventStatus eventStatus=messageIdToEventStatusMap.get(messageId);
        PluginEvent event=eventStatus.getPluginEvent();
        PluginReplyEvent serverReplyEvent=getPluginReplyEvent(event);
        serverReplyEvent.put(replyEvent);
        Set<String> userIdSet=serverReplyEvent.getUserIdToOutcomeEvent().keySet();

        if(event.containsTargetUserId("global"))
        {
            Set<String> connectedUsers = null;
            try
            {
                connectedUsers=serverDriver.getConnectedUsers();
            }catch(Exception e)
            {
                connectedUsers=new HashSet<String>();
                Log.logException(5, e);
            }
            if(userIdSet.containsAll(connectedUsers))
            {
                eventStatus.getListener().succeeded(serverReplyEvent);
            }
        }
        else
        {
            List<String> targetUserIdList=event.getTargetUserIds();
            if(targetUserIdList.size()==userIdSet.size())
            {
                eventStatus.getListener().succeeded(serverReplyEvent);
            }
        }
    }

    @Override
    synchronized public void sendReply(PluginReplyEvent replyEvent,PluginEvent event) throws Exception {
        Message replyMsg = topic.getTopicSession().createObjectMessage(replyEvent);
        PluginEventStatus eventStatus=messageIdToEventStatusMap.get(event.getMessageId());
        topic.publishReply(replyMsg, eventStatus.getMessage());
    }

    /**
     * Subscribes the listener to plugin events received on the topic.
     */
    @Override
    public void subscribeToPluginEvents(final PluginEventListener listener) throws Exception {

        if(topic==null)
        {
            Log.error(getClass().getName(), "subscribeToPluginEvents", "Unable to subscribe to plugin events. Topic is not initialized");
            return;
        }

        pluginEventMessageListener = new MessageListener()
        {
            @Override
            public void onMessage(Message message) {

                if(message instanceof ObjectMessage)
                {
                    ObjectMessage objMsg = (ObjectMessage)message;
                    Object obj = null;
                    try
                    {
                        obj = objMsg.getObject();
                    }catch(JMSException e)
                    {
                        Log.error("ServerSidePluginEventService", "onMessage", e);
                    }
                    if(obj instanceof PluginEvent)
                    {
                        PluginEvent event=(PluginEvent)obj;
                        String messageId = null;
                        try
                        {
                            messageId=message.getJMSMessageID();
                        }catch(JMSException e)
                        {
                            Log.logException(5, e);
                        }
                        // The JMS message id becomes the event's id and the map key.
                        // `handlePluginEvent`, replies and timeouts later use it to find this
                        // status.
                        event.setMessageId(messageId);
                        PluginEventStatus eventStatus=new PluginEventStatus(message, event);
                        // The status is stored before the listener is called, because handling the
                        // event looks it up straight away.
                        messageIdToEventStatusMap.put(messageId, eventStatus);
                        listener.onPluginEvent(event);
                    }
                }
            }
        };
        topic.subscribe(pluginEventMessageListener);
    }

    /**
     * Per-message state: the original JMS message used for replying, the event, the aggregated
     * reply created on demand, and the completion listener set when the broadcast starts.
     */
    static class PluginEventStatus
    {
        private Message message;
        private PluginEvent pluginEvent;
        private PluginReplyEvent replyEvent;
        private StatusListener listener;
        

        public PluginEventStatus(Message message, PluginEvent pluginEvent)
        {
            this.message=message;
            this.pluginEvent=pluginEvent;
        }
        public void setListener(StatusListener listener)
        {
            this.listener=listener;
        }

        public void setReplyEvent(PluginReplyEvent replyEvent)
        {
            this.replyEvent=replyEvent;
        }
        
        
        public Message getMessage() {
            return message;
        }

        public PluginEvent getPluginEvent() {
            return pluginEvent;
        }

        
        public StatusListener getListener() {
            return listener;
        }
        
        public PluginReplyEvent getReplyEvent()
        {
            return replyEvent;
        }

    }

    private static <K, V> Map<K, V> getMapInstance() {
        return Collections.synchronizedMap(new HashMap<K, V>());
    }
}
