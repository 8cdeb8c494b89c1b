/*
 * Lets the server switch to a new flat file when a user metrics shared-object event asks for it.
 * start registers this object as a listener with the client side processor and stop removes it, so
 * events are handled only between those calls. handleObject keeps only maps sent from the user
 * metrics algorithm to its monitor. processUserMetricsSharedObjectEvent acts on the method switch
 * by asking the server startup process to change files.
 */
package com.aldavio.services.server;

import com.brirador.basketserver.ClientSideProcessor;
import com.brirador.basketserver.ServerStartupProcess;
import com.brirador.utils.Log;
import com.brirador.utils.ObjectListener;
import com.aldavio.library.util.AbstractService;

import java.util.Map;

public class ServerUserMetricsService extends AbstractService implements ObjectListener
{
    private static final String CLASS_NAME = ServerUserMetricsService.class.getName();
    private static final String SERVICE_NAME = "SERVER_USERMETRICS_SERVICE";

    public ServerUserMetricsService( )
    {
        super(SERVICE_NAME, "Server's User Metrics Service", "Automatic");
    }

    public void start() throws Exception {
        registerSharedObjectEvents();
    }

    public void stop() throws Exception {
        // remove listener so that we don't process anymore sharedobject events
        ClientSideProcessor.getInstance().removeObjectListener(this);
    }
    
    public void handleObject(Object object) {
        // Non-map objects and maps with any other source or target are ignored.
        if (object instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) object;
            String source = (String) map.get("source");
            String target = (String) map.get("target");
            if ("UserMetricsAlgorithm".equals(source) &&
                "UserMetricsMonitorAlgorithm".equals(target)) {
                processUserMetricsSharedObjectEvent(map);
            }
        }
    }

    private void registerSharedObjectEvents() {
        ClientSideProcessor.getInstance().addObjectListener(this);
    }

    private void processUserMetricsSharedObjectEvent(Map<String, Object> properties)
    {
        // Any method other than switch, including a missing one, leaves the event without effect.
        String method    = (String)properties.get("method");
        String initiator = (String)properties.get("initiator");

        // if switching to a new flat file
        if ( "switch".equals(method) )
        {
            // change the flat file
            switchToNewFlatFile( initiator );
        }
    }

    private void switchToNewFlatFile(String initiator)
    {
        Log.notice(CLASS_NAME, "processUserMetricsSharedObjectEvent",
                   "Received User metrics event from user " + initiator +" to start writing to new flat file");
        // Catching Throwable keeps a failed switch from escaping into the caller that delivered
        // the event; the error is only logged.
        try
        {
            ServerStartupProcess.getInstance ().switchToNewFlatFile();
        }
        catch (Throwable e)
        {
            Log.error(CLASS_NAME, "handleObject", "Exception occurred while switching to new flat file", e);
        }
    }
}
