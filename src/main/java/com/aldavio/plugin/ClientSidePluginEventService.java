/*
 * Receives plugin events on a client, applies the reload events meant for this client, and reports
 * each outcome back to the server. The user's sub-id is read from the `ZConnection` profile once,
 * when the class loads, and is used both to pick which events apply here and to key the replies.
 * Incoming events arrive through `pluginEventReceived`, which forwards them to the one listener
 * set by `subscribeToPluginEvents`. That listener, or other calling code, then calls
 * `handlePluginEvent` and later `sendReply`. `start` and `stop` do nothing.
 */
package com.aldavio.plugin;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;
import com.aldavio.library.util.StatusListener;

public class ClientSidePluginEventService extends AbstractService implements PluginEventService{

    private static final String clientId=ZConnection.getInstance().getUserProfile().getSubId();
    private PluginEventListener eventListener;

    public ClientSidePluginEventService() {
        super(ClientSidePluginEventService.class.getSimpleName(), "ClientSidePluginEventService handles plugin events from Basket Server over JMS" , "Automatic");
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public void stop() throws Exception {
    }

    public void pluginEventReceived(PluginEvent event) {
        eventListener.onPluginEvent(event);
    }

    @Override
    public void handlePluginEvent(PluginEvent event,StatusListener listener)
    {
        Log.info(getClass().getName(), "handlePluginEvent", "Plugin Event Received : "+event.getPluginName()+":"+event.getTargetUserIds());
        // An event applies here if it names this client or the "global" target. Other events, and
        // any event type other than `PluginReloadEvent`, produce no callback at all.
        if(event.containsTargetUserId(clientId) || event.containsTargetUserId("global"))
        {
            if(event instanceof PluginReloadEvent)
            {
                PluginReloadEvent reloadEvent=(PluginReloadEvent)event;
                try
                {
                    PluginManager.getInstance().reloadPlugin(reloadEvent);
                    Log.info(getClass().getName(), "handlePluginEvent", "Successfully handled reload event at "+clientId+" : "+event);
                    // The reply carries a single outcome keyed by this client's id, so the server
                    // can merge it with the outcomes of other users.
                    listener.succeeded(new PluginReplyEvent(clientId, new OutcomeEvent(true, "Successfully handled reload event",null)));
                    
                }catch(Exception e)
                {
                    Log.logException(5, "Failed to handle reload event on " + clientId+" : "+event, e);
                    listener.failed(new PluginReplyEvent(clientId, new OutcomeEvent(false, "Failed to handle reload event",e)),e);
                }
            }
        }
    }


    @Override
    public void sendReply(PluginReplyEvent reply,PluginEvent event) throws Exception
    {
        try
        {
            // The server matches this reply to its pending broadcast by the JMS message id of the
            // original event.
            ZConnection.getInstance().getClientSideConnection().sendPluginEventReply(reply,event.getMessageId());
        }catch(Throwable t)
        {
            // Wraps errors as well as exceptions, so callers only have to deal with the checked
            // `Exception` the interface declares.
            throw new Exception(t);
        }
    }

    @Override
    public void subscribeToPluginEvents(PluginEventListener listener)
    {
        this.eventListener=listener;
    }

}
