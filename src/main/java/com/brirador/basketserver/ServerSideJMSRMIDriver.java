package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.EditBasket;
import com.brirador.base.EditMessage;
import com.brirador.base.EditPosition;
import com.brirador.base.EditWSS;
import com.brirador.base.EditWave;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.basketserver.filter.ClientFilterProcessor;
import com.brirador.config.validators.ValidatorResult;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.TicketMessage;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.utils.IDataSource;
import com.brirador.utils.Log;
import com.brirador.utils.SecurityMaster;
import com.brirador.utils.SharedObject;
import com.brirador.utils.db.ILoginSession;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.utils.properties.configuration.SystemWidePropertyConfigurations;
import com.brirador.utils.securitymaster.SecurityListener;
import com.aldavio.clientstartup.IUserAuthenticator;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerImpl;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.plugin.PluginEvent;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.RMISecurityManager;
import java.rmi.registry.Registry;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * The RMI/JMS driver.
 */
public class ServerSideJMSRMIDriver extends AbstractServerSideProtocolDriver implements SecurityListener {
    /**
     * Class tag for most Log calls here; some calls log under getClass().getName() instead, so a
     * log filter on this string does not catch every line from the class.
     */
    private String className = "ServerSideJMSRMIDriver";
    
    // @todo should use an enumeration for method id
    public static final int METHOD_processBasket = 0;
    /**
     * These ids are how the driver tells operations apart: ModelPolling and ModelNotifying pick
     * the queued ids by value, invokePublish picks the text path by id, and isInboundIOI and
     * MethodInvoker.invokeMethodForSome test ids. Each value must stay distinct; changing one
     * changes what any receiver matching on it sees.
     */
    public static final int METHOD_processWave = 1;
    public static final int METHOD_processWave2 = 2;
    public static final int METHOD_basketSymbolAdded = 3;
    public static final int METHOD_basketSymbolAdded2 = 4;
    public static final int METHOD_basketSymbolDeleted = 5;
    public static final int METHOD_basketSymbolDeleted2 = 6;
    public static final int METHOD_basketDeleted = 7;
    public static final int METHOD_basketEdited = 8;
    public static final int METHOD_basketSymbolEdited = 9;
    public static final int METHOD_basketSymbolEdited2 = 10;
    public static final int METHOD_processOpeningPosition   = 11;
    public static final int METHOD_openingPositionEdited    = 12;
    public static final int METHOD_openingPositionDeleted   = 13;
    public static final int METHOD_processOutboundOrderCancel = 14 ;
    public static final int METHOD_processOutboundOrderReplace = 15 ;
    public static final int METHOD_processOutboundExecution = 16;
    public static final int METHOD_processOutboundOrderCancel2 = 17 ;
    public static final int METHOD_processOutboundOrderReplace2 = 18 ;
    public static final int METHOD_processOutboundExecution2 = 19;
    public static final int METHOD_processOutboundTicket = 20;
    public static final int METHOD_processOutboundTicket2 = 21;
    public static final int METHOD_processInboundOrder = 22;
    public static final int METHOD_processInboundOrderCancel = 23;
    public static final int METHOD_processInboundOrderReplace = 24;
    public static final int METHOD_processInboundOrderStatus = 25;
    public static final int METHOD_processInboundExecution = 26;
    public static final int METHOD_processInboundExecution2 = 27;
    public static final int METHOD_processInboundCancelReject = 28;
    public static final int METHOD_processInboundCancelReject2 = 29;
    public static final int METHOD_processInboundTicket = 30;
    public static final int METHOD_processInboundTicket2 = 31;
    public static final int METHOD_notify = 32;
    public static final int METHOD_processObject = 33;
    public static final int METHOD_processOutboundOrderStatus = 34;
    public static final int METHOD_processCollections = 35;
    public static final int METHOD_processInboundOrder2 = 36;
    public static final int METHOD_processInboundOrderCancel2 = 37;
    public static final int METHOD_processInboundOrderReplace2 = 38;
    public static final int METHOD_processInboundOrderStatus2 = 39;
    public static final int METHOD_processOutboundExecution3 = 40;
    public static final int METHOD_processOutboundCancelReject = 41;
    public static final int METHOD_processOutboundCancelReject2 = 42;
    public static final int METHOD_notify2 = 43;
    public static final int METHOD_basketDeleted2 = 44;
    public static final int METHOD_processBasket2 = 45;
    public static final int METHOD_processInboundExecution3 = 46;
    public static final int METHOD_basketAllocationAccountAdded = 47; //this message used to notify add of Allocations
    public static final int METHOD_basketAllocationAccountEdited = 48; //this message used to notify edit of Allocations
    public static final int METHOD_basketAllocationAccountsDeleted = 49; //this message used to notify delete of Allocations
    public static final int METHOD_notify3 = 50;
    public static final int METHOD_requestCollections = 52;
    public static final int METHOD_inboundOrdersDeleted = 53;
    public static final int METHOD_processBundledMessages = 54;
    public static final int METHOD_processNetworkTestMessage = 55
        ;
    public static final int METHOD_notifyValidatorResult = 56;    
    public static final int METHOD_unCommitWave = 57;
    public static final int METHOD_tradeMonitorStatusUpdate = 58;
    public static final int METHOD_processOutboundReject = 60;
	public static final int METHOD_processOutboundReject2 = 61;
	public static final int METHOD_processOutboundIndication = 62;
	public static final int METHOD_processInboundIndication = 63;
    public static final int METHOD_systemHealthStatusUpdate = 64;
	public static final int MEHTOD_processOutboundOrders = 65;
	public static final int MEHTOD_processOutboundMessages = 66;
	public static final int MEHTOD_processInboundMessages = 67;
	public static final int METHOD_processLoadMessage = 68;
    public static final int METHOD_waveSymbolEdited = 69;
    public static final int METHOD_inboundOrdersArchived = 70;
    public static final int METHOD_waveEdited=71;
    public static final int METHOD_UnarchivedIndividualOrders = 72;
    public static final int METHOD_SecondaryServerStatusChanged = 73;  
    public static final int METHOD_SecurityCacheChanged = 74;
    public static final int METHOD_EditMessages = 75;

    // HA
    public static final int METHOD_processServerStatusEvent = 76;
    public static final int METHOD_processEndOfQueue = 77;

    public static final int METHOD_ioiDeleted = 78;
    public static final int METHOD_pluginEventReceived = 79;
    public static final int METHOD_ioiCleanup = 80;

    public static final int METHOD_unsolicitedMessageDeleted = 81;
    
    public static final int METHOD_SecurityRemovedFromCache = 82;
    public static final int METHOD_SecurityAddedToCache = 83;
    public static final int METHOD_SecurityFlushedFromCache = 84;
    public static final int METHOD_SecurityEditedInCache = 85;
    public static final int METHOD_flushAllMessagesOfTicket = 86;

    /** Default size of the publisher pool */
    private static final int JMS_PUBLISHER_DEFAULT_POOL_SIZE = 5;

    /** RMI Host */
    private String rmiHost;
    
    /** RMI port */
    private int rmiPort;

    /** RMI secondary port */
    private int rmiPort2; // overrides random port for exported RMI objects

    /** RMI remote server */
    private RemoteServerImpl remoteServer;

    /** RMI remote server stub */
    private IRemoteServer remoteServerStub;

    /** RMI remote login session */
    private RemoteLoginSession remoteLoginSession;

    /** RMI remote login session stub */
    private ILoginSession remoteLoginSessionStub;

    /** RMI remote user session */
    private RemoteUserSession remoteUserSession;

    /** RMI remote user session stub */
    private IDataSource remoteUserSessionStub;

    /** RMI remote user authenticator */
    private RemoteUserAuthenticator remoteUserAuthenticator;

    /** RMI remote user authenticator stub */
    private IUserAuthenticator remoteUserAuthenticatorStub;

    /** RMI Config Manager stub */
    private IConfigManager configManagerStub;

    /** RMI Config Manger for export*/
    private ConfigManagerImpl configManagerImpl;
    
    /** RMI registry */
    private Registry rmiRegistry;

    /** JMS source */
    private JMSSource jmsSource;    

    /**
     * acquireJMSFields picks one of these from properties, and startUpJMS maps NONE to ModelNone,
     * POLLING to ModelPolling with PublishingRunnablePoller, and NOTIFYING to ModelNotifying with
     * PublishingThread.
     */
    public static final int MESSAGE_CACHE_NONE  = 0;
    public static final int MESSAGE_CACHE_POLLING   = 1;
    public static final int MESSAGE_CACHE_NOTIFYING = 2;

    /** model to publish message */
    private int messageCacheModel;

    /** Invoker */
    private MethodInvoker methodInvoker;

    /** Time Interval when the messages are flushed into JMS topic */
    private long messageBufferFlushInterval;

    /** Collection of list messages contains InvokeMethodMessage */
    private List messagesToPublish;

    /** Thread to publish collection of messages */
    private Thread publisherThread;

    /** Originator ID - will be inserted as a field in the JMS message */
    public String ORIGINATOR_ID;

    /** To turn on the experimental JMS message features */
    private boolean publishTextMessages = false;
    
	/**
	 * When true, startUpJMS also creates the secondary publisher, invokePublish and
	 * invokePublishInboundTextMessage route some inbound messages to it, and clientTimedOut also
	 * clears the subscription on the secondary topic.
	 */
	private boolean multTopicSupport;

    /**
     * Constructor
     */
    public ServerSideJMSRMIDriver() {
        // The sub id of the current ZConnection user profile is stamped on published messages as
        // the originator property, decides the HA peer in invokePublish and addresses the
        // end-of-queue message, so ZConnection must have a user profile before this constructor
        // runs.
        ORIGINATOR_ID = ZConnection.getInstance().getUserProfile().getSubId();

        // Only configuration is read here; nothing is created until startUpRMI and startUpJMS run,
        // so sends made before startUpJMS find methodInvoker null and invokeMethodForAll drops
        // them.
        acquireRMIFields();
        acquireJMSFields();
        
        // PUBLISH_TEXT_MESSAGES defaults to false, keeping every send on the ObjectMessage path;
        // the secondary-topic flag likewise defaults to false.
        publishTextMessages = PropertyFile.getInstance().getBoolean("PUBLISH_TEXT_MESSAGES",false);
		multTopicSupport = PropertyFile.getInstance().getBoolean(SystemWidePropertyConfigurations.SYSTEMWIDE_PROPERTY.USE_SECONDARY_TOPIC.getKey(), false);
    }

    /**
     * Acquire RMI fields - called when starting RMI up
     */
    private void acquireRMIFields() {
        // use multiple hosts and ports.
        rmiHost = PropertyFile.getInstance().getBasketServerHosts ( ) [ 0 ];
        // Only the first configured host and port are used for the registry; rmiPort2, falling
        // back to 2151 when unset, is the port every exportObject call in startUpRMI uses,
        // separate from the registry port.
        rmiPort = PropertyFile.getInstance().getBasketServerPorts ( ) [ 0 ];
        
        // use a different port for RMI traffic.
        rmiPort2 = PropertyFile.getInstance().getBasketServerPort2(2151);
    }

    /**
     * Acquire JMS fields - called when starting JMS up
     */
    private void acquireJMSFields() {
        // Defaults are set first so a configuration matching none of the three checks leaves NONE
        // with a 100 ms interval; the checks run in the order NONE, NOTIFYING, POLLING and the
        // first true one wins.
        messageCacheModel = MESSAGE_CACHE_NONE;
        messageBufferFlushInterval = 100L;

        if ( PropertyFile.getInstance().isJMSCachePublishingModel_NONE() ) {
            messageCacheModel = MESSAGE_CACHE_NONE;
        } else if ( PropertyFile.getInstance().isJMSCachePublishingModel_NOTIFYING() ) {
            messageCacheModel = MESSAGE_CACHE_NOTIFYING;
        } else if ( PropertyFile.getInstance().isJMSCachePublishingModel_POLLING() ) {
            messageCacheModel = MESSAGE_CACHE_POLLING;
            // Only the polling model reads a buffer time; it becomes the Thread.sleep interval in
            // milliseconds between flushBuffer calls, so with 100 every buffered message queued
            // within one 100 ms window goes out in a single bundle.
            messageBufferFlushInterval = PropertyFile.getInstance().getJMSCachePublishingBufferTime(100);
        }
    }

    /**
     * Starts up RMI at Aldavio Server.
     * @throws Throwable
     */
    public void startUpRMI ( ) throws Throwable {

        PropertyFile propertyFile = PropertyFile.getInstance ( );
        
        // Make sure the RMI security manager is established.
        if ( System.getSecurityManager ( ) == null ) {
            // An already installed security manager is kept; an RMISecurityManager is set only
            // when none exists, and it then applies to the whole JVM.
            System.setSecurityManager ( new RMISecurityManager ( ) );
        }

        // To reset ttl value for DNS entries
		Security.setProperty("networkaddress.cache.ttl", "1" );
		// JVM-wide DNS cache lifetimes in seconds: successful lookups are cached for 1 second and
		// failed ones for 10, so host name changes are seen quickly; these properties affect every
		// lookup in the process, not just RMI.
		Security.setProperty("networkaddress.cache.negative.ttl", "10" );

        Log.notice ( this.className, "startUpRMI", "Creating RMI registry at {0}:{1,number,#}:{2,number,#}...", new Object [ ] { this.rmiHost, new Integer ( this.rmiPort ), new Integer ( rmiPort2 ) } );
        
        // SSL enabled RMI support.
        if ( propertyFile.isRmiSsl ( ) ) {
            // The SSL flag and keystore are set on RMIUtil before createRegistry and before every
            // exportObject call below.
            Log.notice ( this.className, "startUpRMI", "RMI SSL enabled." );
            RMIUtil.setRmiSslEnabled ( true );
            RMIUtil.setSslKeystore ( propertyFile.getSSLKeyStoreFile ( ), propertyFile.getSSLKeyStorePassword ( ) );
        }
        
        // A null registry aborts startup with a RuntimeException before any object is exported or
        // bound.
        if ( ( this.rmiRegistry = RMIUtil.createRegistry ( this.rmiHost, this.rmiPort ) ) == null ) {
            throw new RuntimeException ( "Unable to create RMI registry." );
        }

        // remote server
        if ( this.remoteServer == null ) {
            // The first call exports a new RemoteServerImpl on rmiPort2 and binds it under a fixed
            // name that remote lookups must use; a later call keeps the existing object and calls
            // reset instead.
            this.remoteServer = new RemoteServerImpl ( );
            this.remoteServerStub = ( IRemoteServer )( RMIUtil.exportObject(this.remoteServer, rmiPort2) );
            this.rmiRegistry.rebind ( "AldavioServer_RMIRemoteServer", this.remoteServerStub );
        } else {
			this.remoteServer.reset ( );
        }

        // remote login session
        if ( this.remoteLoginSession == null ) {
            // Login session, user session and authenticator are each exported and bound once,
            // guarded by a null field; shutDownRMI never clears these fields, so a restart leaves
            // them as they are and only the remote server is rebuilt.
            this.remoteLoginSession = new RemoteLoginSession ( SessionFactory.getLoginSession ( ) );
            this.remoteLoginSessionStub = ( ILoginSession )( RMIUtil.exportObject ( this.remoteLoginSession, rmiPort2 ) );
            this.rmiRegistry.rebind ( "RemoteLoginSession", this.remoteLoginSessionStub );
        }

        // remote user session
        if ( this.remoteUserSession == null ) {
            this.remoteUserSession = new RemoteUserSession ( SessionFactory.getUserSession ( ) );
            this.remoteUserSessionStub = ( IDataSource )( RMIUtil.exportObject ( this.remoteUserSession, rmiPort2 ) );
            this.rmiRegistry.rebind ( "RemoteUserSession", this.remoteUserSessionStub );
        }

        // remote user authenticator
        if ( this.remoteUserAuthenticator == null ) {
            this.remoteUserAuthenticator = new RemoteUserAuthenticator ( );
            this.remoteUserAuthenticatorStub = ( IUserAuthenticator )( RMIUtil.exportObject ( this.remoteUserAuthenticator, rmiPort2 ) );
            this.rmiRegistry.rebind ( "RemoteUserAuthenticator", this.remoteUserAuthenticatorStub );
        }
        
        // remote config manager
        if ( this.configManagerImpl == null ) {
            // DEFAULT_CONFIG_RMI_EXPORT chooses between exporting the default ConfigManagerImpl or not
            boolean useDefaultExport = PropertyFile.getInstance().getBoolean ( ConfigConstants.CONFIGURABLE_PROPERTY.DEFAULT_CONFIG_RMI_EXPORT.getValue(), true );
            // The config manager is exported only when this property is true, its default, and the
            // factory returns a ConfigManagerImpl; otherwise nothing is bound under CONFIG_MANAGER
            // and configManagerImpl stays null, so the next startUpRMI checks again.
            if ( useDefaultExport ) {
                IConfigManager configManager = ConfigManagerFactory.getInstance ( ).getConfigManager ( );
                if ( configManager instanceof ConfigManagerImpl ) {
                    this.configManagerImpl = ( ConfigManagerImpl ) configManager;
                    this.configManagerStub = ( IConfigManager ) ( RMIUtil.exportObject ( this.configManagerImpl, rmiPort2 ) );
                    this.rmiRegistry.rebind ( "CONFIG_MANAGER", this.configManagerStub );
                    Log.info ( this.getClass ( ).getName ( ), "startUpRMI", "Exported ConfigManagerImpl successfully" );
                }
            }
        }
        
        Log.notice ( this.className, "startUpRMI", "RMI registry established at {0}:{1,number,#}:{2,number,#}.", new Object [ ] { this.rmiHost, new Integer ( this.rmiPort ), new Integer ( rmiPort2 ) } );
    }

    /**
     * Starts up up JMS at the Aldavio Server.
     * @throws Exception
     */
    public void startUpJMS ( ) throws Exception {

        // jms source
         jmsSource = JMSSource.getInstance ( );
                
        // publisher for queue
        // @todo queue name hard coded
         String serverPublishTopic  = JMSSource.adjustForFiorano ( "topic/serverPublishTopic" );
         // Both topic names pass through JMSSource.adjustForFiorano; the secondary name is
         // computed in every case but used only when multTopicSupport is on.
         String secondaryTopic  = JMSSource.adjustForFiorano ( "topic/secondaryTopic" );
         int poolSize = PropertyFile.getInstance().getInteger (
             "ServerSideJMSRMIDriver_PUBLISHER_POOL_SIZE", JMS_PUBLISHER_DEFAULT_POOL_SIZE);
         // A configured size of 0 falls back to the default of 5; any other value, negative ones
         // included, reaches createPublisher unchanged.
         if ( poolSize == 0 )
            poolSize = JMS_PUBLISHER_DEFAULT_POOL_SIZE;
         // The publisher ids given here are the keys the send paths later pass to
         // getAvailablePublisher as literal strings, so renaming one means changing every
         // occurrence.
         jmsSource.createPublisher (
             serverPublishTopic,
             "ServerSideJMSRMIDriver/publisher",
             false, poolSize );
         if(this.multTopicSupport)
         {
            jmsSource.createPublisher (
                    secondaryTopic,
                    "ServerSideJMSRMIDriver/secondarypublisher",
                    false, poolSize );
         }
               

         // The model decides whether invokeMethodForAll publishes on the caller thread or queues.
         // Both buffering models share one synchronized list with their publisher thread;
         // NOTIFYING uses a thread that waits to be woken, POLLING a runnable driven by a timer.
         if ( this.messageCacheModel == MESSAGE_CACHE_NONE ) {
             this.methodInvoker = new ModelNone ( );
         } else if ( this.messageCacheModel == MESSAGE_CACHE_NOTIFYING ) {
             this.messagesToPublish = Collections.synchronizedList ( new ArrayList ( ) );
             this.publisherThread = new PublishingThread ( );
             this.methodInvoker = new ModelNotifying ( );
         } else if ( this.messageCacheModel == MESSAGE_CACHE_POLLING ) {
             this.messagesToPublish = Collections.synchronizedList ( new ArrayList ( ) );
             this.publisherThread = new Thread ( new PublishingRunnablePoller ( ) );
             this.methodInvoker = new ModelPolling ( );
         }
        
        // start publishing thread
        if ( this.publisherThread != null ) {
            // Only the two buffering models create a thread; under NONE publisherThread stays null
            // and nothing starts.
            this.publisherThread.start ( );
        }
                
        // register SecurityMaster listener
        SecurityMaster.getInstance().addSecurityChangeListener(this);
            
        // The model's toString yields NONE, POLLING or NOTIFYING for this log line.
        Log.info ( this.className, "startUpJMS", "Message Cache Publishing Model = " + this.methodInvoker.toString ( ) );
    }

    /**
     * Shuts down JMS
     * @throws Exception
     */
    public void shutDownJMS ( ) throws Exception {
        // All active publishers, primary and secondary, are disposed before the publisher thread
        // is stopped.
        if ( jmsSource != null ) {
            Set<String> publisherIds = jmsSource.getActivePublisherIds ( );
            for ( String publihserId: publisherIds ) {
                jmsSource.disposePublisher ( publihserId );
            }
        }

        // NONE has no publisher thread, so there is nothing more to stop.
        if ( this.messageCacheModel == MESSAGE_CACHE_NONE ) {
            return;
        }

        if ( this.publisherThread != null ) {
            // Interrupting ends PublishingThread at its wait or loop check and
            // PublishingRunnablePoller at its next sleep; messages still in messagesToPublish are
            // not published by this method.
            this.publisherThread.interrupt ( );
        }
    }

    /**
     * Shuts Down RMI
     * @throws Exception
     */
    public void shutDownRMI ( ) throws Exception {
        // Disposing and nulling the server makes the next startUpRMI export a fresh
        // RemoteServerImpl instead of calling reset on the old one.
        if ( this.remoteServer != null ) {
            this.remoteServer.dispose ( );
            this.remoteServer = null;
        }
        
        if ( this.rmiRegistry != null ) {
            this.rmiRegistry.unbind ( "AldavioServer_RMIRemoteServer" );
        }

        // @todo Ideally would unbind the individual objects as well...
    }

    /**
     * Returns all the connected user sub ids.
     * @return Set A set of IDs corresponding to connected users.
     */
    public Set<String> getConnectedUsers ( ) throws Exception {
        // Delegates to the exported RemoteServerImpl; remoteServer is null before startUpRMI and
        // after shutDownRMI, so call this only between them.
        return ( ( RemoteServerImpl )( this.remoteServer ) ).getConnectedUsers ( );
    }

    /** Invoke the method for all clients -- this method will do the filtering */
    private void invokeMethodForAll(Map clientID, InvokeMethodMessage invokeMethodMessage) throws Exception {
        // The client map must not be null; a CALLER_ID entry, when present, is copied onto the
        // message before routing, and a map without one leaves the message's caller id unchanged.
        String callerID = (String) clientID.get("CALLER_ID");
        if ( callerID != null) {
            invokeMethodMessage.setCallerID(callerID);
        }
        invokeMethodForAll(invokeMethodMessage);
    }

    /**
     * Invoke publish to send message to these recipient
     */
    private void invokePulishForSome( InvokeMethodMessage invokeMethodMessage ) throws Exception {
        // Topic-based publish for SharedObject messages from processObject: recipients are the
        // users UserTopicCollection associates with the object's topic, and the send always uses
        // the primary publisher and no filter property, whatever the buffering model.
        Log.info ( this.getClass().getName(), "invokePulishForSome = ", " entering invokePulishForSome" ); 
        Set recipients = new HashSet();

        // The loop leaves so holding the last argument; processObject builds these messages with
        // exactly one argument, the SharedObject, while an empty argument array leaves so null and
        // nothing is sent.
        Object[] sharedObjects = invokeMethodMessage.getArguments();
        SharedObject so = null;

        // not efficient to use a loop, but as in the existing code design,
        // it involves a refactoring to fix .
        for(Object object: sharedObjects) {
            so = (SharedObject) object;
        }

        if ( so == null ) {
            return;
        }
        String topic = so.getTopic();
        
        //get all the clients who is listening for this topic.
        String[] users = UserTopicCollection.getInstance().getAssociatedUsersByTopic(topic);
        addRecipients(users, recipients);
        
        JMSSource.Publisher publisher = null; 
        try {        
            // get available publisher
            publisher = jmsSource.getAvailablePublisher ( "ServerSideJMSRMIDriver/publisher" );
      
            //create the object message and publish
            ObjectMessage message = jmsSource.createObjectMessage ( publisher );
            // Each recipient becomes a string property set to Y, so a topic with users u1 and u2
            // yields originator plus u1=Y and u2=Y; duplicate user ids collapse in the HashSet.
            message.setStringProperty ( "originator", ORIGINATOR_ID );
    
            for ( Iterator i = recipients.iterator ( ); i.hasNext ( ); ) {
                message.setStringProperty ( (String) i.next ( ), "Y" );
            }
    
            // send
            message.setObject ( invokeMethodMessage );
            jmsSource.publish ( message, publisher );
            Log.info ( this.getClass().getName(), "invokePublish = ", " exiting invokePulishForSome" );
        } finally { 
            // The publisher goes back to the pool whether the publish succeeds or throws.
            jmsSource.releasePublisher ( publisher );
        }
    }

    /**
     * Adds every user in the array; repeated ids are absorbed by the Set.
     */
    private void addRecipients(String[] users, Set recipients) {

        if ( recipients == null ) {
             return;
        }
        for(String user: users) {
            recipients.add( user);
        }
    }

    /**
     * To check true if the invokeMethodMessage is a 'Inbound IOI',
     * so the respective 'seconday' publisher instance would be used.
     * @param invokeMethodMessage
     * @return
     */
    private boolean isInboundIOI(InvokeMethodMessage invokeMethodMessage) {
        // True only when the id is MEHTOD_processInboundMessages, the first argument is a
        // MessageBean and that bean's getMessageType() equals 5; any other id returns false
        // without looking at the arguments.
        boolean isIOI = false;

        if ( invokeMethodMessage.getMethodID() == MEHTOD_processInboundMessages ) {

            Object[] args = invokeMethodMessage.getArguments();

            if (      args[0] != null
                    && args[0] instanceof MessageBean ) {
                
                isIOI = ( ((MessageBean) args[0]).getMessageType() == 5 );
            }
        }
        return isIOI;
    }


    /** Invoke publish to publish message */
	private void invokePublish ( InvokeMethodMessage invokeMethodMessage ) throws Exception {
	    // experimental version
	    // The text message is sent out only if message has one message and message type is not allocation

	    if ( publishTextMessages ) {
	    	// published text message for  MessageBean
        	if ( ( invokeMethodMessage.getMethodID() == MEHTOD_processOutboundMessages )
	                                && invokePublishOutboundTextMessage(invokeMethodMessage)) {
	            // A true result means the TextMessage was already published, so the ObjectMessage
	            // below must not also be sent; false falls through to the ObjectMessage path.
	            return;
	        }

	        if ( ( invokeMethodMessage.getMethodID() == MEHTOD_processInboundMessages )
	                                && invokePublishInboundTextMessage(invokeMethodMessage)) {
	            return;
	        }
	    }

	    // publisher for queue
		boolean applyFilters = false;
        Set recipients = null;
		// Filtering turns on when any of the four user collections is set, and recipients are then
		// gathered from all four; with all four null the message is marked filter N instead and
		// reaches unfiltered subscribers.
		if ( ( invokeMethodMessage.getBasketUsers() != null )  ||
             ( invokeMethodMessage.getInboundUsers() != null ) ||
             ( invokeMethodMessage.getOutboundUsers() != null ) ||
             ( invokeMethodMessage.getPositionUsers() != null ) ) {
            applyFilters = true;
            recipients = new HashSet();
            // Under HA the other server id is always added to a filtered send: originator server0
            // adds server1, any other originator adds server0. Example: HA on, originator server0
            // gives server1=Y next to the users' properties.
            if ( PropertyFile.getInstance ( ).isHA()) {
                if(ORIGINATOR_ID.equals("server0")) {
                    Log.debug ( this.className, "invokePublish", "Adding server1 as a recipient." );
                    recipients.add("server1");
                }
                else {
                    Log.debug ( this.className, "invokePublish", "Adding server0 as a recipient." );
                    recipients.add("server0");                
                }
            }
            addRecipients( invokeMethodMessage.getBasketUsers(), recipients );
            addRecipients( invokeMethodMessage.getInboundUsers(), recipients );
            addRecipients( invokeMethodMessage.getOutboundUsers(), recipients );
            addRecipients( invokeMethodMessage.getPositionUsers(), recipients );
        }

		JMSSource.Publisher publisher = null;

		// The secondary publisher is used only when multTopicSupport is on and isInboundIOI is
		// true; every other message, outbound ones included, goes through the primary publisher.
		try {
			// get available publisher
			/*
			 * Use the secondary publisher for inbound IOIs if the server is
			 * configured for multiple publishing topics
			 */

			publisher =   (this.multTopicSupport && isInboundIOI(invokeMethodMessage) ) ?
				       jmsSource.getAvailablePublisher(
				                "ServerSideJMSRMIDriver/secondarypublisher") :
					  jmsSource.getAvailablePublisher(
							"ServerSideJMSRMIDriver/publisher");

            // create object message and publish
            ObjectMessage message = jmsSource.createObjectMessage ( publisher );
            message.setStringProperty ( "originator", ORIGINATOR_ID );

            // Filtered messages carry one Y property per recipient and no filter property;
            // unfiltered ones carry filter N and no user properties.
            if ( applyFilters ) {
                for ( Iterator i = recipients.iterator ( ); i.hasNext ( ); ) {

                    message.setStringProperty ( (String) i.next ( ), "Y" );
                }
            } else {
                message.setStringProperty ( "filter", "N" );
            }

            // send message
			message.setObject ( invokeMethodMessage );
            jmsSource.publish ( message, publisher );

		} finally {
			// Released in finally so a failed publish does not keep the pooled publisher checked
			// out.
			jmsSource.releasePublisher ( publisher );
		}

    }

    /**
     * To publish TextMessage for outbound order
     * experimental
     * @param invokeMethodMessage
     * @returns true - if the message is published.
     *          false - otherwise
     */
	private boolean invokePublishOutboundTextMessage(InvokeMethodMessage invokeMethodMessage) throws Exception {

	    // Expects the first argument to be a MessageBean whose messages are TicketMessages;
	    // returns false when the bean holds other than one message or its type is 9, and the
	    // caller then sends the ObjectMessage instead.
	    MessageBean msgBean = (MessageBean) invokeMethodMessage.getArguments()[0];

	    // only publishing when there is one message and it is not an allocation message
	    if ( msgBean.getMessages().size() != 1 || msgBean.getMessageType() == 9 )
	        return false;


	    TicketMessage msg = (TicketMessage) msgBean.getMessages().get(0);

	    // get available publisher
	    JMSSource.Publisher shredPublisher = null;
	    try {
	        // Always the primary publisher; the body is the ticket message's persist string rather
	        // than a serialized object.
	        shredPublisher = jmsSource.getAvailablePublisher ( "ServerSideJMSRMIDriver/publisher" );
	        // create text type
	        TextMessage msgTextType = jmsSource.createTextMessage ( shredPublisher, msg.toPersistString() );

	        // publishing header
	        msgTextType.setStringProperty ( "originator", ORIGINATOR_ID );
	        // direction 1 marks this outbound text path and the inbound path uses 2; these header
	        // names are plain strings a receiver must match exactly, noofbasekts included.
	        msgTextType.setIntProperty("direction", 1);
	        msgTextType.setStringProperty("jmsmessagetype", "1");

	        // property for ticket related FIX message
	        msgTextType.setShortProperty("fixmessagetype", msg.getType());
	        msgTextType.setStringProperty("ticketid", msg.getTicketID());
	        msgTextType.setStringProperty("basketid", msg.getBasketID());
	        msgTextType.setStringProperty("waveid", msg.getWaveID());
	        msgTextType.setStringProperty("destination", msg.getDestinationName());

	        // property to allow filtering allocation message by action and type
	        if ( msg.getType() == 1) {
	            // Wave properties are added only when the ticket message's type is 1, and their
	            // values come from the bean, not the ticket message.
	            msgTextType.setIntProperty("waveaction", msgBean.getAction());
	            msgTextType.setIntProperty("wavetype", msgBean.getWaveType());
	            msgTextType.setDoubleProperty("noofbasekts", msgBean.getNoOfBaskets());
	            msgTextType.setIntProperty("noofdeltas", msgBean.getNoOfDeltas());
	        }

	        // callerid if present
	        if ( invokeMethodMessage.getCallerID() != null ) {
	            msgTextType.setStringProperty ( "callerid", invokeMethodMessage.getCallerID() );
	        }

	        // to apply filter
	        if ( ( invokeMethodMessage.getBasketUsers() == null ) &&
	             ( invokeMethodMessage.getInboundUsers() == null ) &&
	             ( invokeMethodMessage.getOutboundUsers() == null ) &&
	             ( invokeMethodMessage.getPositionUsers() == null ) ) {
	            msgTextType.setStringProperty ( "filter", "N" );
	        } else {
	            // Recipients are gathered as in invokePublish, but no HA peer id is added here.
	            Set recipients = new HashSet();
	            addRecipients( invokeMethodMessage.getBasketUsers(), recipients );
	            addRecipients( invokeMethodMessage.getInboundUsers(), recipients );
	            addRecipients( invokeMethodMessage.getOutboundUsers(), recipients );
	            addRecipients( invokeMethodMessage.getPositionUsers(), recipients );
	            for ( Iterator i = recipients.iterator ( ); i.hasNext ( ); ) {
	                msgTextType.setStringProperty ( (String) i.next ( ), "Y" );
	            }
	        }
	        jmsSource.publish ( msgTextType, shredPublisher );
	    } finally {
	        jmsSource.releasePublisher ( shredPublisher );
	    }
	    return true;
	}

    /**
     * To publish Text message for inbound ticket
     * experimental
     * @param invokeMethodMessage
     * @returns true - if the message is published.
     *          false - otherwise
     */
    private boolean invokePublishInboundTextMessage(InvokeMethodMessage invokeMethodMessage) throws Exception {
        // Same contract as the outbound variant, except that any single-message bean qualifies,
        // and the header carries direction 2 and only the ticket id, with no basket, wave or
        // destination properties.
        MessageBean msgBean = (MessageBean) invokeMethodMessage.getArguments()[0];
        // only publishing when there is one message
        if ( msgBean.getMessages().size() != 1 )
            return false;

        TicketMessage msg = (TicketMessage) msgBean.getMessages().get(0);

        // get available publisher
        JMSSource.Publisher shredPublisher = null;
        // Where invokePublish tests the bean type through isInboundIOI, this choice tests the
        // ticket message's own getType() against 5.
        try {
        	/*
        	 * Use the secondary publisher for indications if the server is configured for multiple publishing topics
        	 */
            shredPublisher = (this.multTopicSupport && msg.getType() == 5) ? jmsSource.getAvailablePublisher ( "ServerSideJMSRMIDriver/secondarypublisher" ) : jmsSource.getAvailablePublisher ( "ServerSideJMSRMIDriver/publisher" );
            // create text type
            TextMessage msgTextType = jmsSource.createTextMessage ( shredPublisher, msg.toPersistString() );

            // publishing header
            msgTextType.setStringProperty ( "originator", ORIGINATOR_ID );
            msgTextType.setIntProperty("direction", 2);
            msgTextType.setStringProperty("jmsmessagetype", "1");
            // property for ticket related FIX message
            msgTextType.setShortProperty("fixmessagetype", msg.getType());
            msgTextType.setStringProperty("ticketid", msg.getTicketID());

            // callerid if present
            if ( invokeMethodMessage.getCallerID() != null ) {
                msgTextType.setStringProperty ( "callerid", invokeMethodMessage.getCallerID() );
            }

            // to apply filter
            if ( ( invokeMethodMessage.getBasketUsers() == null ) &&
                 ( invokeMethodMessage.getInboundUsers() == null ) &&
                 ( invokeMethodMessage.getOutboundUsers() == null ) &&
                 ( invokeMethodMessage.getPositionUsers() == null ) ) {
                msgTextType.setStringProperty ( "filter", "N" );
            } else {
                Set recipients = new HashSet();
                addRecipients( invokeMethodMessage.getBasketUsers(), recipients );
                addRecipients( invokeMethodMessage.getInboundUsers(), recipients );
                addRecipients( invokeMethodMessage.getOutboundUsers(), recipients );
                addRecipients( invokeMethodMessage.getPositionUsers(), recipients );
                for ( Iterator i = recipients.iterator ( ); i.hasNext ( ); ) {
                    msgTextType.setStringProperty ( (String) i.next ( ), "Y" );
                }
            }
            jmsSource.publish ( msgTextType, shredPublisher );
        } finally {
            jmsSource.releasePublisher ( shredPublisher );
        }
        return true;
    }

    /**
     * Adds a user id only when its mapped set of object ids is non-null and non-empty; a null map
     * adds nothing. Example: {u1:{B1,B2}, u2:{}, u3:null} adds only u1.
     */
    private void addRecipients(Map usersMap, Set recipients) {
        if(usersMap == null)
            return;

        Map.Entry entry 	    = null;
        for(Iterator i = usersMap.entrySet().iterator();i.hasNext();) {
            entry = (Map.Entry)i.next();
            String userID = (String)entry.getKey();
            Set objectIDs=(Set)entry.getValue();
            if((objectIDs != null) && (objectIDs.size() > 0 )) {
                recipients.add( userID );
            }
        }
    }

    /**
    * @param object
    * @return true if the object in the JMS message is a Shared Object
    */
    private boolean isShareObjectMessage(Object object) {
        // False for null, so processObject sends a null object down the broadcast path.
        return (object instanceof SharedObject);
    }
    
    /** Invoke the method for all clients -- this method will do the filtering */
    private void invokeMethodForAll(InvokeMethodMessage invokeMethodMessage) throws Exception {
        // Before startUpJMS sets methodInvoker the message is silently dropped; afterwards the
        // model either publishes now or queues.
        if ( this.methodInvoker != null ) {
            this.methodInvoker.invokeMethodForAll ( invokeMethodMessage );
        }
    }

    /**
     * Invoke the method for one client -- this method can override filter for one recipient
     * @param invokeMethodMessage .
     * @throws Exception .
     */
    private void invokeMethodForClient(Map clientID, InvokeMethodMessage invokeMethodMessage) throws Exception {
        // The map's subid names the single recipient, and ClientFilterProcessor decides whether
        // that user gets this message; when it says no, nothing is published and no error is
        // raised.
        String userId = (String)clientID.get("subid");
        if(ClientFilterProcessor.processFromClientSide(invokeMethodMessage, userId)) {
            String callerID = (String) clientID.get("CALLER_ID");
            if (callerID != null) {
                invokeMethodMessage.setCallerID(callerID);
            }
            // Bypasses the buffering models and publishes on the caller thread through the primary
            // publisher; it needs jmsSource, which only startUpJMS sets.
            JMSSource.Publisher publisher = null;
            try {
                publisher = jmsSource.getAvailablePublisher ( "ServerSideJMSRMIDriver/publisher" );

                // create object message and publish
                ObjectMessage message = jmsSource.createObjectMessage ( publisher );
                // The message carries only one Y property for that user id, with no originator or
                // filter property.
                message.setStringProperty ( userId, "Y" );
                message.setObject ( invokeMethodMessage );
                jmsSource.publish ( message, publisher );
            } finally {
                jmsSource.releasePublisher ( publisher );
            }
        }
    }

    /**
     * RMI
     */
    public void processLoadMessage(Map destinationClientID, LoadMessage loadMessage) throws Exception {
        // RMI need to override filter for LoadMessage -- to need to send LoadMessage almost all the time
        invokeMethodForClient(destinationClientID, new InvokeMethodMessage(METHOD_processLoadMessage, new Object[]{loadMessage},null,null));
    }

    /**
     * RMI
     */
    public void processLoadMessageToAll(Map destinationClientID, LoadMessage loadMessage) throws Exception {
        // RMI need to override filter for LoadMessage -- and send LoadMessage almost all the time
        invokeMethodForAll(destinationClientID, new InvokeMethodMessage(METHOD_processLoadMessage, new Object[]{loadMessage},null,null));
    }

    /**
     * Process Basket Message
     * @param clientid .
     * @param b .
     * @throws Exception .
     */
    public void processBasket(Map clientid, Basket b) throws Exception {
        // The basket id goes in the fourth InvokeMethodMessage argument, as in the other
        // single-basket sends, while the array variants pass null there.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_processBasket,new Object[]{b}, null, b.getID()));
        Log.notice ( this.className, "processBasket(clientid, Basket)", "Sent Basket. basketid:" + b.getID() );
    }

    /**
     * Process Basket Message
     * @param clientid .
     * @param b .
     * @throws Exception .
     */
    public void processBasket(Map clientid, Basket [ ] b) throws Exception {
        // The whole array travels as one argument of one message; an empty array still produces a
        // message.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_processBasket2,new Object[] {b},null,null));
        Log.notice ( this.className, "processBasket(clientid, Basket[])", "Sent Basket[]. basketcount:" + b.length );
    }

    /**
     * Process Single Wave Message
     * @param clientid .
     * @throws Exception .
     */
    public void processWave (Map clientid, Wave w) throws Exception {
        // A wave is keyed by its basket id, not its own id, in the fourth argument.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_processWave,new Object[]{w}, null, w.getBasketID()));
        Log.notice ( this.className, "processWave(clientid, wave)", "Sent wave. waveid:" + w.getID() );

    }

    /**
     * Un commit this wave
     * @param basketid
     * @param paddedWaveId
     */
    public void unCommitWave(Map clientId,String basketId,String paddedWaveId) throws Exception {
        // METHOD_unCommitWave is one of the ids the buffering models queue, so under POLLING or
        // NOTIFYING this returns before the message is published.
        invokeMethodForAll ( clientId, new InvokeMethodMessage ( METHOD_unCommitWave, new Object [] { basketId, paddedWaveId }, null, basketId ) );
        Log.notice ( this.className, "unCommitWave(clientid,basketid, waveid)", "Sent waveid. basketid:" + basketId + " waveid:" + paddedWaveId );
    }

    /**
     * Process multiple Wave Messages
     * @param clientid .
     * @throws Exception .
     */
    public void processWave (Map clientid, Wave [ ] waves) throws Exception {
        // All waves go in one message with null in the last two constructor arguments.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_processWave2,new Object[] {waves},null,null));
        Log.notice ( this.className, "processWave(clientid, Wave[])", "Sent Wave[]. WaveCount:" + waves.length );
    }

    /**
     * Process BasketSymbolAdded message
     * @param basketid .
     * @param bss .
     * @param basketType .
     * @throws Exception .
     */
    public void basketSymbolAdded(Map clientid, String basketid, BasketSymbolStatus bss, String basketType) throws Exception {
        // Arguments are positional in the Object array; the array overload below keeps the same
        // order under METHOD_basketSymbolAdded2.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketSymbolAdded,new Object[] {basketid, bss, basketType}, null, basketid));
        Log.notice ( this.className, "basketSymbolAdded(clientid, basketid, BSS, baskettype)", "Sent BSS[]. basketid:" + basketid + " symbol:" + bss.getSymbol() );
    }

    /**
     * Process BasketSymbolAdded message
     * @param basketid .
     * @param bss .
     * @param basketType .
    */
    public void basketSymbolAdded(Map clientid, String basketid, BasketSymbolStatus [ ] bss, String basketType) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketSymbolAdded2,new Object[] {basketid, bss, basketType}, null, basketid));
        Log.notice ( this.className, "basketSymbolAdded(clientid, basketid, BSS[], baskettype)", "Sent BSS[]. basketid:" + basketid + " symbolcount:" + bss.length );
    }

    /**
     * Process BasketSymbolDeleted
     * @param basketid .
     * @param symbol .
     * @param basketType .
     * @throws Exception .
     */
    public void basketSymbolDeleted(Map clientid, String basketid, String symbol, String basketType) throws Exception {
        // The single-symbol and array overloads use different ids, so the id alone tells which
        // type the second argument holds.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketSymbolDeleted,new Object[] {basketid, symbol, basketType} , null, basketid));
        Log.notice ( this.className, "basketSymbolDeleted(clientid, basketid, symbol, baskettype)", "Sent symbol[]. basketid:" + basketid + " symbol:" + symbol );

    }

    /**
     * Process BasketSymbolDeleted message
     * @param basketid .
     * @param symbol .
     * @param basketType .
     * @throws Exception .
    */
    public void basketSymbolDeleted(Map clientid, String basketid, String [ ] symbol, String basketType) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketSymbolDeleted2,new Object[] {basketid, symbol, basketType}, null, basketid));
        Log.notice ( this.className, "basketSymbolDeleted(clientid, basketid, symbol[], baskettype)", "Sent symbol[]. basketid:" + basketid + " symbolCount:" + symbol.length );
    }

    /**
     * Process ProcessBasketDeleted message
     * @param basketid .
     * @throws Exception .
     */
    public void basketDeleted(Map clientid, String basketid, boolean isArchived) throws Exception {
        // isArchived is autoboxed to a Boolean inside the argument array.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketDeleted,new Object[] {basketid, isArchived}, null, basketid));
        Log.notice ( this.className, "basketDeleted(clientid, basketid, isArchived)", "Sent BasketID. basketid:" + basketid + " isArchived:" +isArchived);
    }

    /**
     * Process BasketDeleted
     * @param clientid
     * @param basketid
     * @param isArchived
     * @param basketUser
     * @throws Exception
     */
    public void basketDeleted(Map clientid, String [ ] basketid, boolean isArchived, Map basketUser) throws Exception {
        // Unlike the single-id overload, the basket users map is attached, which makes
        // invokePublish send a filtered message when the map is non-null; the fourth argument is
        // null because several baskets are involved.
        InvokeMethodMessage lm = new InvokeMethodMessage ( METHOD_basketDeleted2, new Object [ ] {basketid, isArchived }, null, null);
        lm.setBasketUsers(basketUser);
        invokeMethodForAll(clientid,  lm);
        Log.notice ( this.className, "basketDeleted(clientid, basketid[], isArchived)", "Sent BasketIDs. " + Arrays.toString(basketid) + " isArchived:" + isArchived);
    }

    /**
     * Process BasketEdited Message
     * @param clientid .
     * @param basketid .
     * @param editBasket .
     * @param basketType .
     * @throws Exception .
     */
    public void basketEdited(Map clientid, String basketid, EditBasket editBasket, String basketType) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketEdited,new Object[] {basketid, editBasket, basketType} , null, basketid));
        Log.notice ( this.className, "basketEdited(clientid, basketid, EditBasket, baskettype)", "Sent EditBasket." + "Basket:" + basketid);
    }

    /**
     * Process basketSymbol Edited Message
     * @param basketid .
     * @param editBSS .
     * @param basketType .
     * @throws Exception .
     */
    public void basketSymbolEdited(Map clientid, String basketid, EditBSS editBSS, String basketType) throws Exception {
        // The editing client's subid is appended as a fourth argument, read from the map and null
        // when absent.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketSymbolEdited,new Object[] {basketid, editBSS, basketType, clientid.get("subid")} , null, basketid));
        Log.notice ( this.className, "basketSymbolEdited(clientid, basketid, EditBSS, baskettype)", "Sent EditBSS[]." + "Basket:" + basketid + "New Symbol:" + editBSS.getNewSymbol() );
    }

    /**
     * Process basketSymbol Edited message
     * @param basketid .
     * @param editBSS .
     * @param basketType .
     * @throws Exception .
    */
    public void basketSymbolEdited(Map clientid, String basketid, EditBSS [ ] editBSS, String basketType) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketSymbolEdited2,new Object [ ] {basketid, editBSS, basketType, clientid.get("subid")}, null, basketid));
        Log.notice ( this.className, "basketSymbolEdited(clientid, basketid, EditBSS[], baskettype)", "Sent EditBSS[]." + "Basket:" + basketid + " Size:" + editBSS.length);
    }

    /**
     * Process waveSymbol Edited Message
     * @param clientid
     * @param basketid
     * @param waveid
     * @param editWSS
     */
    public void waveSymbolEdited(Map clientid, String basketid, String waveid, EditWSS[] editWSS) throws Exception {
        // Wave symbol and wave edits are keyed by basket id and carry the wave id as a separate
        // argument.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_waveSymbolEdited, new Object[] {basketid, waveid, editWSS} , null, basketid));
        Log.notice ( this.className, "waveSymbolEdited", "Sent EditWSS[]." + "Wave:" + waveid + " Size:" + editWSS.length);
    }

    /**
     * Process waveEdited Message
     * @param clientid
     * @param basketid
     * @param waveid
     * @param editWave
     */
    public void waveEdited(Map clientid, String basketid, String waveid, EditWave editWave) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_waveEdited, new Object[] {basketid, waveid, editWave} , null, basketid));
        Log.notice ( this.className, "waveEdited", "Sent EditWave." + "Wave:" + waveid );
    }

    /**
     * Process Basket Allocation account add message
     * @param clientid
     * @param subid
     * @param basketid
     * @param allocationAccount
     */
    public void basketAllocationAccountAdded(Map clientid, String subid, String basketid, AllocationAccount allocationAccount) throws Exception {
        // Add and edit carry one account each, keyed by basket id; the subid is sent as the first
        // argument.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketAllocationAccountAdded, new Object[]{subid, basketid, allocationAccount}, null, basketid ));
        Log.info ( this.className, "basketAllocationAccountAdded(clientid, subid, basketid,allocationAccountList", "Sent Allocation. AllocationCount:" + allocationAccount.toString() );
    }

    /**
     * Process Basket Allocation account Edited message
     * @param clientid
     * @param subid
     * @param basketid
     * @param allocationAccount
     */
    public void basketAllocationAccountEdited(Map clientid, String subid, String basketid, AllocationAccount allocationAccount) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketAllocationAccountEdited, new Object[]{subid, basketid, allocationAccount}, null, basketid ));
        Log.info ( this.className, "basketAllocationAccountEdited(clientid, subid, basketid,allocationAccountList", "Sent Allocation. AllocationCount:" + allocationAccount.toString() );
    }

    /**
     * Process Basket Allocation account deleted message
     * @param clientid
     * @param subid
     * @param basketid
     * @param allocationAccountList
     */
    public void basketAllocationAccountsDeleted(Map clientid, String subid, String basketid, List allocationAccountList) throws Exception {
        // Deletion carries a list, so several accounts go in one message.
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_basketAllocationAccountsDeleted, new Object[]{subid, basketid, allocationAccountList}, null, basketid ));
        Log.info ( this.className, "basketAllocationAccountsDeleted(clientid, subid, basketid,allocationAccountList", "Sent Allocation. AllocationCount:" + allocationAccountList.size());
    }

    /**
     * Process the Opening Position
     * @param clientid
     * @param position
     */
     public void processOpeningPosition(Map clientid,String subID, Position[] position) throws Exception {
         // Position sends carry the subID first and null in the fourth argument, so no basket id
         // identifies them.
         invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_processOpeningPosition,new Object[]{subID, position},null,null));
         Log.notice ( this.className, "processOpeningPosition(clientid,subid, position[])", "Sent Position. PositionCount:" + position.length );
     }

    /**
     * To process opening position edit  message
     * @param clientid
     * @param editPosition array
     */
     public void openingPositionEdited(Map clientid,String subID, EditPosition[] editPosition) throws Exception {
         invokeMethodForAll(clientid,new InvokeMethodMessage(METHOD_openingPositionEdited,new Object[]{subID,editPosition},null,null));
         Log.notice ( this.className, "openingPositionEdited(clientid,subid, position[])", "Sent Position. PositionCount:" + editPosition.length );
     }

    /**
    * To process opening position deleted message
    * @param clientid
    * @param positionKeys array
    */
    public void openingPositionDeleted (Map clientid,String subID,  PositionKey[] positionKeys) throws Exception {
        invokeMethodForAll(clientid,new InvokeMethodMessage(METHOD_openingPositionDeleted,new Object[]{subID ,positionKeys},null, null));
        Log.notice ( this.className, "openingPositionDeleted(clientid,subid, PositionKey[])", "Sent Position. PositionCount:" + positionKeys.length );
    }

    /**
    * To process IOI DELETED message
    * @param clientid
    * @param IOIs array
    */
    public void ioiDeleted(Map clientid, IOI[] iois) throws Exception {
        // IOIs are reduced to their IndicationCollection keys before sending, so only key strings
        // travel, in input order; an empty array still sends a message with an empty key array.
        List<String> ioiKeyList = new ArrayList<String> ();
        for(IOI ioi: iois) {
            ioiKeyList.add(IndicationCollection.getKey(ioi));
        }
        String[] ioiKeys = ioiKeyList.toArray(new String[ioiKeyList.size()]);
        invokeMethodForAll(clientid,new InvokeMethodMessage(METHOD_ioiDeleted,new Object[]{ioiKeys},null,null));
        Log.notice ( this.className, "ioiDeleted(clientid, iois)", "Sent IOIs. IOI count:" + iois.length );
    }

    /**
     * @param clientid
     * @throws Exception
     */
    public void ioiDeleted(Map clientid) throws Exception {
        // This overload sends METHOD_ioiCleanup with no arguments instead of a key list.
        invokeMethodForAll(clientid,new InvokeMethodMessage(METHOD_ioiCleanup,new Object[]{},null,null));
        Log.notice ( this.className, "ioiCleanup(clientid)", "Sent IOI Cleanup Notification." );
    }

    /**
     * @param pluginEvent
     * @throws Exception
     */
    public void sendPluginEvent(PluginEvent pluginEvent) throws Exception {
        Log.notice(this.className, "pluginEventReceived(clientid, pluginEvent)",
            "Sending plugin event through JMS : Plugin Name --> " + pluginEvent.getPluginName() + " Target Users --> " + pluginEvent.getTargetUserIds());
        // No client map is involved, so the message has no caller id; the target users are only
        // logged here and travel inside the PluginEvent.
        invokeMethodForAll ( new InvokeMethodMessage ( ServerSideJMSRMIDriver.METHOD_pluginEventReceived, new Object [ ] { pluginEvent }, null, null ) );
    }

    /**
     * Process Outbound Messages
     * @param clientid
     * @param messageBean
     */
	public void processOutboundMessages(Map clientid, MessageBean messageBean) throws Exception {
        // A null client map skips the caller-id step; either way the id is one the buffering
        // models queue.
        if ( clientid != null ) {
            invokeMethodForAll ( clientid, new InvokeMethodMessage ( MEHTOD_processOutboundMessages, new Object[] {messageBean}, null, messageBean.getBasketId() ) );
        } else {
            invokeMethodForAll ( new InvokeMethodMessage ( MEHTOD_processOutboundMessages, new Object[] {messageBean}, null, messageBean.getBasketId() ) );
        }
        Log.notice ( this.className, "processOutboundMessage", "Sent OutboundMessages:" + messageBean.toString() );
	}
    /**
     * To send Flush message to client.
     * @param clientid
     * @param ticketIDs
     * @throws Exception
     */
    public void flushAllMessagesOfTicket(Map clientid, String[] ticketIDs) throws Exception {
        if ( clientid != null ) {
            // These sends use the two-argument InvokeMethodMessage constructor; a null client map
            // skips the caller-id copy.
            invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_flushAllMessagesOfTicket, new Object[] { ticketIDs } ));
        } else {
            invokeMethodForAll(new InvokeMethodMessage(METHOD_flushAllMessagesOfTicket, new Object[] { ticketIDs}));
        }
    }

    /**
     * Process Inbound Message  message
     * @param clientid
     * @param messageBean
     */
	public void processInboundMessages(Map clientid, MessageBean messageBean) throws Exception {
    	// Same routing as processOutboundMessages; with multTopicSupport on, a bean whose type is
    	// 5 may go out on the secondary publisher.
    	if ( clientid != null ) {
    		invokeMethodForAll ( clientid, new InvokeMethodMessage ( MEHTOD_processInboundMessages, new Object[] {messageBean}, null, messageBean.getBasketId() ) );
	    } else {
    		invokeMethodForAll ( new InvokeMethodMessage ( MEHTOD_processInboundMessages, new Object[] {messageBean}, null, messageBean.getBasketId() ) );
	    }
        Log.notice ( this.className, "processInboundMessages", "Sent InboundMessages:" + messageBean.toString() );
	}

    /**
     * Sends changed securities to all clients.
     * @param securities
     */
    public void processSecurityCacheChanged(com.brirador.base.Security[] securities, boolean reRegisterForQuotes)throws Exception {
        // Broadcast with no client map; the flag is autoboxed into the argument array after the
        // securities.
        invokeMethodForAll(new InvokeMethodMessage(METHOD_SecurityCacheChanged,new Object[]{securities,reRegisterForQuotes}));
        Log.notice ( this.className, "processSecurityCacheChanged", "Sent processSecurityCacheChanged:" +Arrays.asList(securities) + " " + reRegisterForQuotes);
    }



    /**
     * To send all inbound orders of the client as a list.
     * @param clientid
     * @param ticket
     * @throws Exception
     */
    public void processInboundTickets(Map clientid,Ticket[] ticket) throws Exception {
        // Goes through invokeMethodForClient, so the tickets are published immediately to that one
        // user, and only if ClientFilterProcessor allows it.
        invokeMethodForClient(clientid,new InvokeMethodMessage(METHOD_processInboundTicket2,new Object[]{ticket}));
    }

    /**
     * Sends the changed securities to the clients.
     * @param symbol
     */
    public void securityChanged(String [ ] symbol, boolean reRegisterForQuotes) {
        // SecurityMaster callback registered in startUpJMS; symbols are resolved to Security
        // objects before the broadcast.
        try {
            // send securities to clients.
            com.brirador.base.Security [ ] securities = getSecurities(symbol);
            // This method declares no checked exceptions. A failure is caught and logged as an
            // error with the symbols, the flag and the exception.
            processSecurityCacheChanged(securities, reRegisterForQuotes);
       } catch(Exception ex) {
           Log.error(this.getClass().getName()," securityChanged ", "" + Arrays.asList(symbol) + " " + reRegisterForQuotes, ex);
       }
    }

    /**
     * This method would create an Array of <code>Security</code> objects given an Array of
     * Strings with symbols, looked up in the <code>SecurityMaster</code>
     *
     * @param symbol  Array of String objects with symbol names
     * @return Array of <code>Security</code>
     */
    private com.brirador.base.Security [ ] getSecurities(String [] symbol){
        // The result follows the HashMap's iteration order, not the order of the symbol array, and
        // its length is the map size.
        HashMap symbolToSecurityMap = SecurityMaster.getInstance().getSecurity(symbol);
        return  (com.brirador.base.Security[]) symbolToSecurityMap.values().toArray(new com.brirador.base.Security[symbolToSecurityMap.size()]);
    }
    /**
     * @param symbols
     */
    public void securityRemoved(String[] symbols) {
        // Removals send the symbol strings themselves, not Security objects; any failure is logged
        // and swallowed, so the SecurityMaster caller never sees it.
        try {
            invokeMethodForAll(new InvokeMethodMessage(METHOD_SecurityRemovedFromCache, new Object [ ] { symbols } ) );
            Log.notice(this.className, "securityRemoved", "Sent securityRemoved:" + Arrays.asList(symbols) );
        } catch (Exception ex) {
            Log.error(this.getClass().getName(), "securityRemoved(String[])", "" + Arrays.asList(symbols), ex );
        }
    }

    /**
     * @param symbols
     */
    public void securityEdited(String[] symbols) {
        // Edits look up current Security objects and send those; failures are logged, not thrown.
        try {
            // send securities to client.
            com.brirador.base.Security [ ] securities = this.getSecurities(symbols);
            invokeMethodForAll(new InvokeMethodMessage(METHOD_SecurityEditedInCache, new Object [ ] { securities } ) );
            Log.notice(this.className, "securityEdited", "Sent securityEdited:" + Arrays.asList(symbols) );
        } catch (Exception ex) {
            Log.error(this.getClass().getName(), "securityEdited(String[])", "" + Arrays.asList(symbols), ex );
        }
    }

    /**
     * Sends a notification message to the clients.
     * @param clientid
     * @param message
     */
    public void notify(Map clientid,String message) throws Exception {
        // The map overload uses METHOD_notify and carries the caller id; the string-only overload
        // uses METHOD_notify2 without one.
        invokeMethodForAll(clientid,new InvokeMethodMessage(METHOD_notify,new Object[]{message},null,null));

    }

    /**
     * Sends a notification message to all clients.
     * @param message
     */
    public void notify(String message) throws Exception {
        invokeMethodForAll(new InvokeMethodMessage(METHOD_notify2,new Object[]{message},null,null));
    }

	/**
	 * Validator results go only to the requesting client through invokeMethodForClient; the short
	 * is boxed into a Short.
	 */
	public void notifyValidatorResult(Map clientid, ValidatorResult vr, short msgType) throws Exception {
		invokeMethodForClient(clientid,new InvokeMethodMessage(METHOD_notifyValidatorResult,new Object[]{vr, new Short(msgType)},null,null));
	}

    /**
     * Notification of a change in status of a FIX Connection.
     * @param fixConnectionStatus instance of <code>IFixConnectionStatus</code>
     * @throws Exception if there were errors during processing.
     */
    public void statusChanged(IFixConnectionStatus fixConnectionStatus) throws Exception {
        // Publishes when HA is off, or when HA is on and this server's state is PRIMARY; any other
        // HA state drops the notification.
        if ( (  PropertyFile.getInstance().isHA() && ServerStartupProcess.getInstance().getHAState() == HAState.PRIMARY ) || ! PropertyFile.getInstance().isHA() ) {
            invokeMethodForAll(new InvokeMethodMessage(METHOD_notify3,new Object[]{fixConnectionStatus},null,null));
        }
    }

    /**
     * Broadcast with no client map, so no caller id is attached.
     */
    @ Override
    public void processServerStatusEvent ( ServerStatusEvent serverStatusEvent ) throws Exception {
        invokeMethodForAll(new InvokeMethodMessage(METHOD_processServerStatusEvent,new Object[]{serverStatusEvent},null,null));
    }

    /**
     * @throws Exception
     */
    public void sendEndOfQueueMessage ( ) throws Exception {
        Log.notice ( this.className, "sendEndOfQueueMessage", "HA: Sending end of topic message..." );

        // The map holds only subid set to this server's own id, so the end-of-queue message is
        // addressed to the originator itself and carries no caller id.
        Map clientid = new HashMap ( );
        clientid.put("subid", ORIGINATOR_ID );
        
        invokeMethodForClient(clientid,new InvokeMethodMessage ( METHOD_processEndOfQueue,new Object[]{ },null,null));

        Log.notice ( this.className, "sendEndOfQueueMessage", "HA: End of topic message sent." );
    }

    /**
     * This messages contains only ticketids to be deleted in dashboard screen
     * @param clientid
     * @param ticket array
     * @throws Exception
     */
    public void inboundOrdersDeleted(Map clientid, String[] ticketid) throws Exception {
        // One message carries every id; the loop only logs, one line per ticket id.
        invokeMethodForAll(clientid,new InvokeMethodMessage(METHOD_inboundOrdersDeleted,new Object[]{ ticketid},null,null));
        for ( int i = 0, length = ticketid.length; i < length; i++ ) {
            Log.notice ( this.className, "inboundOrdersDeleted(clientid,ticketid[])", "Sent inboundOrdersDeleted. TicketID:" + ticketid[i] );
        }
    }

    /**
     * To test network between the server and client.
     * @param clientID
     * @param numMsg .
     * @param msgSize in KB.
     * @throws Exception
     */
    public void testNetwork(Map clientID, int numMsg, int msgSize) throws Exception {
        Integer totalNum = numMsg;
        // msgSize is in KB, so the payload is 1024 * msgSize bytes, each holding the low 8 bits of
        // its index, a repeating 0..255 pattern. Example: msgSize 2 gives 2048 bytes, with byte
        // 256 equal to 0 and byte 257 equal to 1.
        byte[] content = new byte[1024*msgSize];
        for ( int i = 0, length = content.length; i < length; i++ ) {
            content[i] = ( byte ) ( i & 0xff );
        }
        // Each message carries its 1-based sequence number, the total and the same payload array;
        // numMsg of 0 or less sends nothing, and each message passes ClientFilterProcessor on its
        // own.
        for ( int j = 0; j < numMsg; j++ ) {
            invokeMethodForClient(clientID,new InvokeMethodMessage(METHOD_processNetworkTestMessage,new Object [ ] { Integer.valueOf(j + 1), totalNum, content },null,null));
        }
    }

    /**
     * Process Trade Monitor Update
     * @param t
     */
    public void tradeMonitorStatusUpdate(TradeMonitorStatusMessage t) throws Exception {
        invokeMethodForAll(new InvokeMethodMessage(METHOD_tradeMonitorStatusUpdate,new Object[] {t}, null, null));
        // The local ClientSideProcessor is updated only after the broadcast returns, so a publish
        // failure skips it.
        ClientSideProcessor.getInstance().tradeMonitorStatusUpdate(t);
    }

   /**
    * Process System Health Status Update
    * @param int source
    * @param Map systemhealthstatus
    */
   public void systemHealthStatusUpdate(int source, Map s) throws Exception {
       // source is autoboxed; as with trade monitor updates, the broadcast comes first and the
       // local update after it.
       invokeMethodForAll(new InvokeMethodMessage(METHOD_systemHealthStatusUpdate,new Object[] {source,s}, null, null));
       ClientSideProcessor.getInstance().systemHealthStatusUpdate(source,s);
   }
 
	/**
	 * How to deal with publishing thread
	 */

	private class PublishingThread extends Thread {

		/**
		 * Loops until interrupted: takes what is queued, publishes it outside the lock, then waits
		 * on the list while it is empty.
		 */
		public void run() {
			while ( !isInterrupted ( ) ) {
				InvokeMethodMessage imm = null;
				// The size is read without the lock; under NOTIFYING only this thread removes
				// elements, so a size of 1 still leaves an element for remove(0).
				int numMsg = messagesToPublish.size();
				if ( numMsg == 1 ) {
					imm = (InvokeMethodMessage)messagesToPublish.remove(0);
				} else if ( numMsg > 1 ) {
					// Copy and clear happen under one lock so a message added by ModelNotifying
					// cannot land between toArray and clear and be lost. Example: queued A, B, C
					// become one METHOD_processBundledMessages message with arguments [A, B, C].
					synchronized(messagesToPublish) {
						imm = new InvokeMethodMessage( METHOD_processBundledMessages,
							messagesToPublish.toArray(), null, null );
						messagesToPublish.clear();
					}
				}

				// send
				try {
					// Publishing runs outside the lock so producers can keep queueing during the
					// JMS send; an exception is logged and the loop goes on.
					if (imm != null) invokePublish(imm);
				} catch (Exception jmse) {
					Log.critical("ServerSideJMSRMIDriver.PublishingThread", "run", "Received Exception", jmse);
				}

				// check
                synchronized ( messagesToPublish ) {
    				// Waits only while the list is empty; the notifyAll wakes any other thread
    				// waiting on the list before this one blocks, and ModelNotifying's notifyAll
    				// after each add wakes this thread.
    				while ( messagesToPublish.size() == 0 ) {
    					try {
    						messagesToPublish.notifyAll();
    						messagesToPublish.wait();
    					} catch ( InterruptedException ie ) {
    						Log.critical("ServerSideJMSRMIDriver.PublishingThread", "run", "Received InterruptedException." );
    						// An interrupt while waiting ends the thread; messages left in the
    						// list stay there.
    						return;
    					}
    				}
                }

			}

		}
	}

	/**
	 * Timer-driven publisher for POLLING: it never waits on the list, it sleeps
	 * messageBufferFlushInterval milliseconds and then flushes.
	 */
	private class PublishingRunnablePoller implements Runnable {
		public void run() {
			while (true) {
				try {
					Thread.sleep(messageBufferFlushInterval);
					flushBuffer();
				} catch(InterruptedException ie) {
					// An interrupt during sleep stops the loop; one arriving while flushBuffer
					// runs makes the next sleep throw at once, so the thread still stops. Other
					// exceptions are logged and polling continues.
					break;
				} catch (Exception jmse) {
					Log.critical("ServerSideJMSRMIDriver.PublishingRunnable", "run", "Received Exception", jmse);
				}
			}
		}
	}

	/**
	 * Helper to flush the buffer
	 */
	private void flushBuffer() throws Exception {

		// Unlike PublishingThread, the lock is held through the JMS publish, so ModelPolling
		// callers queueing a buffered id block until the flush finishes.
		synchronized(messagesToPublish) {
			int numMsg = messagesToPublish.size();
			if (numMsg == 0) {
				return;
			} else if (numMsg == 1) {
				// A single message is published as itself, not wrapped; two or more become one
				// METHOD_processBundledMessages message holding them in queue order.
				invokePublish( (InvokeMethodMessage)messagesToPublish.remove(0) );
			} else if (numMsg > 1) {
				InvokeMethodMessage imm = new InvokeMethodMessage(METHOD_processBundledMessages,
					messagesToPublish.toArray(), null, null);
				messagesToPublish.clear();
				invokePublish(imm);
			}
			// After a successful flush under the lock the list is empty, so this wakes one thread
			// waiting on the list.
			if (messagesToPublish.size() == 0) {
				messagesToPublish.notify();
			}
		}

	}

	/**
	 * How to deal with method invoking
	 */

	private abstract class MethodInvoker {
		/**
		 * Strategy for broadcast sends: subclasses choose between publishing now and queueing,
		 * while topic sends share the base implementation.
		 */
		public abstract String toString();
		public abstract void invokeMethodForAll(InvokeMethodMessage invokeMethodMessage) throws Exception;
		/**
		 * Only METHOD_processObject messages are accepted and any other id throws; accepted ones
		 * go to invokePulishForSome at once in every model, never through the queue.
		 */
		public void invokeMethodForSome(InvokeMethodMessage imm) throws Exception {
			if ( imm.getMethodID() != METHOD_processObject) {
				throw new Exception("invokeMethodForSome is designed for method id, 33");
			}
			invokePulishForSome(imm);
		}
	}


    private class ModelNone extends MethodInvoker {
        public String toString() {
            return "NONE";
        }

        /**
         * Every broadcast is published on the caller's thread, in call order.
         */
        public void invokeMethodForAll(InvokeMethodMessage imm) throws Exception {
            invokePublish(imm);
        }
    }

    private class ModelPolling extends MethodInvoker {
        public String toString() {
            return "POLLING";
        }

        public void invokeMethodForAll(InvokeMethodMessage invokeMethodMessage) throws Exception {
            int mType = invokeMethodMessage.getMethodID();
            // Six ids are queued for the poller and every other id is published at once on the
            // caller thread, so an immediate message can reach the topic before queued messages
            // sent earlier.
            if (mType == METHOD_processOutboundExecution3 ||
                mType == METHOD_processOutboundCancelReject2 ||
                mType == MEHTOD_processOutboundMessages ||
                mType == MEHTOD_processInboundMessages ||
                mType == METHOD_unCommitWave ||
                mType == METHOD_processOutboundReject2) {
                // do not invoke, but cache it
                synchronized(messagesToPublish) {
                    // The add happens under the same lock flushBuffer holds, so a flush never sees
                    // a half-updated list.
                    messagesToPublish.add(invokeMethodMessage);
                    messagesToPublish.notify();
                }
            } else {
                // invoke now
                invokePublish(invokeMethodMessage);
            }
        }
    }

	private class ModelNotifying extends MethodInvoker {
        public String toString() {
            return "NOTIFYING";
        }

		public void invokeMethodForAll(InvokeMethodMessage invokeMethodMessage) throws Exception {
			int mType = invokeMethodMessage.getMethodID();
			// Same six queued ids as ModelPolling, but the queue is drained by PublishingThread as
			// soon as it is woken rather than on a timer.
			if (mType == METHOD_processOutboundExecution3 ||
				mType == METHOD_processOutboundCancelReject2 ||
				mType == MEHTOD_processOutboundMessages ||
				mType == MEHTOD_processInboundMessages ||
				mType == METHOD_unCommitWave ||
				mType == METHOD_processOutboundReject2) {
				// do not invoke, but cache it
				synchronized(messagesToPublish) {
				    messagesToPublish.add(invokeMethodMessage);
					// notifyAll wakes PublishingThread out of its wait on the empty list.
					messagesToPublish.notifyAll();
				}
			} else {
				// invoke now
				invokePublish(invokeMethodMessage);
			}
		}

    }

    /**
     * SharedObject payloads go by topic through invokeMethodForSome and are dropped when
     * methodInvoker is null; any other object, null included, is broadcast through
     * invokeMethodForAll. The client map must not be null either way.
     */
    public void processObject(Map clientid, Object object) throws Exception {
        if(isShareObjectMessage(object)) {
            InvokeMethodMessage invokeMethodMessage = new InvokeMethodMessage(METHOD_processObject,new Object[]{object});
            String callerID = (String) clientid.get("CALLER_ID");
            if ( callerID != null ) {
                invokeMethodMessage.setCallerID(callerID);
            }
            if ( this.methodInvoker != null ) {
                this.methodInvoker.invokeMethodForSome( invokeMethodMessage);
            }
        } else {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_processObject,new Object[]{object}));
        }

    }

    /**
     * The list travels as one argument; the log line prints its toString.
     */
    public void inboundOrdersArchived(Map clientid, List ticketids) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_inboundOrdersArchived,new Object[] {ticketids}));
        Log.notice ( this.className, "inboundOrdersArchived(clientid, ticketids)", "Sent ticketids: " + ticketids);
    }

    /**
     * Inbound and outbound ticket lists travel as two positional arguments of one message.
     */
    public void processUnarchivedIndividualOrders(Map clientid, List inboundTickets, List outboundTickets) throws Exception {
        invokeMethodForAll(clientid, new InvokeMethodMessage(METHOD_UnarchivedIndividualOrders,new Object[] {inboundTickets, outboundTickets}));
        Log.notice ( this.className, "processUnarchivedIndividualOrders()", "Sent Unarchived Individual orders");
    }

    /**
     * @param subID
     */
    public void clientTimedOut ( String subID ) {
        // Any Throwable is logged and not rethrown, so cleanup for a timed-out client never fails
        // its caller.
        try {
            Log.notice ( this.className, "clientTimedOut", "Clearing queued JMS messages for " + subID + "..." );
            // create durable subscriber to clear the queued messages
            this.jmsSource.createDurableSubscriber ( "topic/serverPublishTopic", subID, false,
                null, true, JMSMessageMediator.getInstance ( ) );

            // The secondary topic is cleared too when multTopicSupport is on, matching startUpJMS
            // creating a publisher for it.
            if(this.multTopicSupport)
            {
                this.jmsSource.createDurableSubscriber ( "topic/secondaryTopic", subID, false,
                        null, true, JMSMessageMediator.getInstance ( ) );
            }

            // The subscriber created above is disposed right away under the same subID, so no
            // subscriber for it stays active here.
            this.jmsSource.disposeSubscriber ( subID );

            Log.notice ( this.className, "clientTimedOut", "Cleared queued JMS messages for " + subID + "." );
        } catch ( Throwable t ) {
            Log.error ( this.className, "clientTimedOut", t );
        }
    }

    /**
     * Notification of a change in status of a Secondary Server.
     * @param status integer value.
     * @param message String value
     * @throws Exception if there were errors during processing.
     */
    public void secondaryServerStatusChanged ( int status, String message ) throws Exception {
    	// The status int is boxed to Integer; sent to all clients with no client map.
    	invokeMethodForAll(new InvokeMethodMessage(METHOD_SecondaryServerStatusChanged , new Object [ ] { Integer.valueOf ( status ), message }, null, null));
    }

    /**
     * Uses the two-argument constructor; the array length is only logged.
     */
    public void editMessages(Map clientID, EditMessage[] editMessages )throws Exception {
        invokeMethodForAll(clientID,new InvokeMethodMessage(ServerSideJMSRMIDriver.METHOD_EditMessages,new Object[] {editMessages}));
        Log.notice ( this.className, "editMessages(clientid, editMessages)", "Sent EditMessage[] Size:" + editMessages.length );
    }

    /**
     * Notifies the clients of deleted unsolicited executions.
     * @param executions
     */
    public void unsolicitedMessageDeleted(Map clientid,Execution[] executions) throws Exception {
        // The executions travel whole in one message, with the caller id copied from the client
        // map.
        invokeMethodForAll(clientid,new InvokeMethodMessage(ServerSideJMSRMIDriver.METHOD_unsolicitedMessageDeleted,new Object[]{executions},null,null));
        Log.info( this.className, "unsolicitedExecutionDeleted(clientid)", "Sent Unsolicited Executions Cleanup Notification." );
    }


    /**
     * Sends the securities added to the cache to the clients.
     * @param symbol
     */
    public void securityAdded(String[] symbol) {
        try {
            // Added securities are sent as Security objects looked up in SecurityMaster, in
            // HashMap order, as securityEdited does.
            com.brirador.base.Security [ ] securities = getSecurities(symbol);
            invokeMethodForAll(new InvokeMethodMessage(METHOD_SecurityAddedToCache, new Object [ ] { securities } ) );
            Log.notice(this.className, "securityAdded", "Sent securityAdded:" + Arrays.asList(symbol) );
        } catch (Exception ex) {
            Log.error(this.getClass().getName(), "securityAdded(String[])", "" + Arrays.asList(symbol), ex );
        }
    }


    /**
     * Notifies the clients that securities were flushed from the cache.
     */
    public void securityFlushed(String[] symbols) {
        // A null symbols array is sent as is and only changes the log text.
        try {
            invokeMethodForAll(new InvokeMethodMessage(METHOD_SecurityFlushedFromCache,new Object [ ] { symbols } ) );
            if (symbols == null) {
                Log.notice(this.className, "securityFlushed", "Sent securityFlushed.");
            } else {
                Log.notice(this.className, "securityFlushed", "Sent securityFlushed:" + Arrays.asList(symbols) );
            }
        } catch (Exception ex) {
            // This error log omits the symbols, unlike the other security callbacks.
            Log.error(this.getClass().getName(), "securityFlushed(String[] symbols)" , ex );
        }
    }
}
