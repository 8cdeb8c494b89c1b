package com.brirador.basketserver;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketData;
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
import com.brirador.base.Wave;
import com.brirador.message.IOI;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.iois.IndicationCollection;
import com.brirador.utils.jms.JMSCleanUp;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UniqueValueIterator;
import com.brirador.zclasses.UserProfile;
import com.aldavio.exception.ClientAlreadyConnectedError;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.plugin.PluginReplyEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Remote entry point that tracks which subids are connected through heartbeats and passes every
 * other call to ServerSideProcessor or ServerSideUtil.
 */
public class RemoteServerImpl implements IRemoteServer, Serializable
{
    private static final long serialVersionUID = 0L;

    private static final String CLASS_NAME = RemoteServerImpl.class.getSimpleName();

    /**
     * Milliseconds between heartbeat sweeps. It is also half the silence allowed before a client
     * is moved to disconnectedMap.
     */
    public final long HEARTBEAT_CHECK_PERIOD;
    /**
     * Milliseconds a client may stay in disconnectedMap before clientTimedOut is called.
     */
    private final long TIME_TO_LIVE;

    ServerSideProcessor serverSideProcessor;

    /**
     * Heartbeat state of one subid. The same instance moves from connectedMap to disconnectedMap
     * without being recreated, so it keeps its secondaryServer flag.
     */
    private class Client
    {
        private long lastPingTime;
        private long ungracefulDisconnectTime;
        private boolean secondaryServer;

        /**
         * lastPingTime is written by ping calls and read by the timer thread. A long field is not
         * guaranteed atomic without synchronization or volatile, so every access goes through this
         * monitor.
         */
        private Object pingMonitor = new Object();

        /**
         * Both constructors stamp the current time, so the next sweep does not treat a new client
         * as missing.
         */
        public Client()
        {
            updateLastPingTime();
        }

        public Client(boolean secondaryServer)
        {
            updateLastPingTime();
            this.secondaryServer = secondaryServer;
        }

        public long getDurationSinceLastPing()
        {
            long durationSinceLastPing;
            synchronized (pingMonitor)
            {
                durationSinceLastPing = System.currentTimeMillis() - lastPingTime;
            }
            return durationSinceLastPing;
        }

        public long getLastPingTime()
        {
            long lastPingTime;
            synchronized (pingMonitor)
            {
                lastPingTime = this.lastPingTime;
            }
            return lastPingTime;
        }

        public void updateLastPingTime()
        {
            synchronized (pingMonitor)
            {
                lastPingTime = System.currentTimeMillis();
            }
        }

        /**
         * ungracefulDisconnectTime has no monitor of its own. In this class it is only set and
         * read while connectedMap is locked, and it stays 0 until the sweep moves the client.
         */
        public long getUngracefulDisconnectTime()
        {
            return ungracefulDisconnectTime;
        }

        public void setUngracefulDisconnectTime(long ungracefulDisconnectTime)
        {
            this.ungracefulDisconnectTime = ungracefulDisconnectTime;
        }

        public boolean isSecondaryServer()
        {
            return secondaryServer;
        }

        public void setSecondaryServer(boolean secondaryServer)
        {
            this.secondaryServer = secondaryServer;
        }
    }

    /**
     * This is the map of users that are logged into the server.
     * The keys are the logged in users subids and the objects in the
     * map are Client objects holding the last ping time of the users. This
     * last ping time is used to determine if there was no network connection
     * between a user and the server for a long time and then disconnect the user.
     */
    private Map connectedMap = Collections.synchronizedMap(new HashMap());
    /**
     * Holds clients moved here by the heartbeat sweep, keyed by subid. They leave through connect,
     * ping or disconnect, or when TIME_TO_LIVE expires. It is guarded together with connectedMap.
     */
    private Map disconnectedMap = Collections.synchronizedMap(new HashMap());

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Remove subidList. This list is used in the timertask that periodically
     * checks if a user has pinged the server. Pinging the server notifies the
     * server that the client is alive and well. If there has been no ping from
     * the client, then server removes the client from the connected users list.
     * For this reason a list is created to keep watch of clients who are to be
     * removed from the server's connected users list.
     */
    private List removeSubidList = new LinkedList();

    /**
     * Reads the heartbeat and time to live settings, obtains the
     * ServerSideProcessor and schedules the heartbeat timer task.
     * The connectedMap contains all the users that are logged into
     * the server and all the subIDs are used as keys to this map.
     */
    public RemoteServerImpl() throws Exception
    {
        // Defaults are 30000 ms (30 seconds) and 3600000 ms (one hour).
        HEARTBEAT_CHECK_PERIOD = PropertyFile.getInstance().getBasketServerHeartbeatDelay(1000 * 30);
        TIME_TO_LIVE = PropertyFile.getInstance().getBasketServerTimeToLive(1000 * 60 * 60);

        serverSideProcessor = ServerSideProcessor.getInstance();

        // Scheduling starts here, so with the defaults the first sweep runs 30 seconds after
        // construction.
        scheduleHeartbeatTimerTask();
    }

    public void scheduleHeartbeatTimerTask()
    {
        // Held so that a reschedule cannot interleave with a running sweep or with another
        // reschedule.
        synchronized (connectedMap)
        {
            // A timer left null by dispose() is recreated here, so a later reset() starts the
            // sweeps again.
            if (timer == null)
            {
                timer = new Timer();
            }

            // Cancelling the previous task keeps exactly one sweep scheduled on the timer when
            // this is called again from reset().
            if (timerTask != null)
            {
                timerTask.cancel();
            }

            // A TimerTask can be scheduled only once, and a cancelled one never again, so each
            // rescheduling builds a new instance.
            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    checkForHeartbeats();
                }
            };
            // The first sweep runs one period after scheduling, then every HEARTBEAT_CHECK_PERIOD
            // ms. This is fixed-delay scheduling, so a slow sweep pushes the later ones back.
            timer.schedule(timerTask, HEARTBEAT_CHECK_PERIOD, HEARTBEAT_CHECK_PERIOD);
        }
    }

    /**
     * All three collections are cleared under one lock before rescheduling. Clients dropped this
     * way get neither a disconnected nor a clientTimedOut notification.
     */
    public void reset()
    {
        synchronized (connectedMap)
        {
            connectedMap.clear();
            disconnectedMap.clear();
            removeSubidList.clear();
            scheduleHeartbeatTimerTask();
        }
    }

    /**
     * new Timer() runs a non-daemon thread that keeps going until it is cancelled here.
     */
    public void dispose()
    {
        timer.cancel();
        timer = null;
    }

    @Override
    public ConnectResult connect(Map clientid) throws Exception
    {
        String subid = (String) clientid.get("subid");
        String compid = (String) clientid.get("compid");
        String[] ips = (String[]) clientid.get("CALLER_IP_ADDRESSES");
        boolean secondaryServer = "true".equalsIgnoreCase((String) clientid.get("secondaryServer"));

        synchronized (connectedMap)
        {
            // Dropping the subid from disconnectedMap first keeps the TIME_TO_LIVE sweep from
            // timing out a client that has come back.
            disconnectedMap.remove(subid);
            // A subid already in connectedMap is rejected with ClientAlreadyConnectedException.
            // Only an unknown subid is registered and reported as connected.
            Client client = (Client) connectedMap.get(subid);
            if (client == null)
            {
                client = new Client(secondaryServer);
                connectedMap.put(subid, client);
                // Called while the lock is held, so the processor sees connects and heartbeat
                // disconnects for a subid in the order they happen here.
                serverSideProcessor.connected(compid, subid, ips, secondaryServer);
            }
            else
            {
                boolean isClientAlive = true;

                if (isClientAlive)
                {
                    throw new ClientAlreadyConnectedException(ClientAlreadyConnectedError.client_already_connected_error, subid, new Object[] {subid});
                }
                else
                {
                    client.updateLastPingTime();

                    serverSideProcessor.reconnect(compid, subid, ips, secondaryServer);
                }
            }
        }

        // Built after the lock is released, so the server time is read at return, not at the
        // moment the client was registered.
        ConnectResult connectResult = new ConnectResult();

        //setting server time for client heartbeat
        connectResult.setBasketServerTime(System.currentTimeMillis());

        return connectResult;
    }

    /**
     * @return Set a Set of all user's subids that are currently logged into the server.
     */
    @Override
    public Set<String> getConnectedUsers()
    {
        Set set;
        synchronized (connectedMap)
        {
            // A copy, which travels over RMI and does not change as users connect and disconnect.
            set = new HashSet(connectedMap.keySet());
        }
        return set;
    }

    @Override
    public void disconnect(Map clientid) throws Exception
    {
        synchronized (connectedMap)
        {
            String subid = (String) clientid.get("subid");
            // Removing the subid from both maps ends all tracking, so a client that disconnects
            // this way is never passed to clientTimedOut.
            connectedMap.remove(subid);
            disconnectedMap.remove(subid);
            boolean secondaryServer = "true".equalsIgnoreCase((String) clientid.get("secondaryServer"));
            // true marks a graceful disconnect; the heartbeat sweep passes false.
            serverSideProcessor.disconnected(subid, true, secondaryServer);
        }
    }

    /**
     * Goes through the connected clients, finds any client whose last ping was
     * more than twice HEARTBEAT_CHECK_PERIOD ago and moves it to the disconnected
     * clients. Disconnected clients older than TIME_TO_LIVE are timed out.
     * This is the method that is run by the heartbeat timer task.
     */
    private void checkForHeartbeats()
    {
        // The whole sweep holds the connectedMap lock. That is also the mutex of the synchronized
        // wrapper, so connect, ping, disconnect and reset cannot change either map or
        // removeSubidList while it runs. Iterating the keySet of a Collections.synchronizedMap
        // needs this manual lock in any case.
        synchronized (connectedMap)
        {
            try
            {
                /*
                * Looks for clients who have not receives heartbeats for more than 2*HEARTBEAT_CHECK_PERIOD.
                * such clients are added to the removeSubidList to be removed from connectedMap
                */
                Iterator subidIterator = connectedMap.keySet().iterator();
                while (subidIterator.hasNext())
                {
                    String subid = (String) subidIterator.next();
                    Client client = (Client) connectedMap.get(subid);
                    // A client counts as missing after more than two periods without a ping. With
                    // the 30000 ms default that is over 60000 ms. Because the sweep itself runs
                    // every 30000 ms, the move happens between about 60 and 90 seconds after the
                    // last ping.
                    if (client.getDurationSinceLastPing() > HEARTBEAT_CHECK_PERIOD * 2)
                    {
                        // Subids are only collected here and removed in the next loop. Removing
                        // from connectedMap while its keySet iterator is live would throw
                        // ConcurrentModificationException.
                        removeSubidList.add(subid);
                    }
                }

                /*
                 * went through the whole connectedMap, looked for users that did not
                 * send heart beats in time.
                 */
                if (removeSubidList.size() > 0)
                {
                    //now remove users from map.
                    ListIterator removeIterator = removeSubidList.listIterator();
                    while (removeIterator.hasNext())
                    {
                        String subid = (String) removeIterator.next();
                        // The lock has been held since the first loop, so every collected subid is
                        // still present and the removed Client is not null.
                        Client client = (Client) connectedMap.remove(subid);
                        // The TIME_TO_LIVE check below measures from this timestamp, not from the
                        // last ping time.
                        client.setUngracefulDisconnectTime(System.currentTimeMillis());
                        disconnectedMap.put(subid, client);
                        // false marks an ungraceful disconnect, in contrast to the true passed by
                        // disconnect().
                        serverSideProcessor.disconnected(subid, false, client.isSecondaryServer());
                    }
                }

                // Locks are always taken as connectedMap then disconnectedMap. disconnectedMap is
                // only locked here, with connectedMap already held.
                synchronized (disconnectedMap)
                {
                    Iterator it = disconnectedMap.entrySet().iterator();

                    while (it.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) it.next();
                        String subID = (String) entry.getKey();
                        Client client = (Client) entry.getValue();

                        // With the default TIME_TO_LIVE of 3600000 ms, a client stays in
                        // disconnectedMap a little over an hour after its move before
                        // clientTimedOut is called. The sweep period of 30000 ms sets how much
                        // over.
                        long disconnectedTime = System.currentTimeMillis() - client.getUngracefulDisconnectTime();
                        if (disconnectedTime > TIME_TO_LIVE)
                        {
                            // Removing through the iterator is what lets entries be dropped during
                            // this iteration without ConcurrentModificationException.
                            it.remove();
                            serverSideProcessor.clientTimedOut(subID);
                        }
                    }
                }

                //Call the check method for JMSCleanUp on a singleton basis.
                JMSCleanUp.getInstance().check(removeSubidList, connectedMap);
            }
            catch (Throwable t)
            {
                // Everything is caught so that nothing escapes run(). An exception thrown from a
                // TimerTask ends the Timer thread, and no later sweeps would run.
                Log.error("RemoteServerImpl", "checkForHeartbeats", t);
            }
            finally
            {
                // Clearing in finally leaves the list empty for the next sweep even when a step
                // above threw. JMSCleanUp.check is handed this same list, and the list is emptied
                // right after that call returns.
                removeSubidList.clear();
            }
        }
    }

    /**
     * this method is called for getting all standard collections
     *
     * @param clientid
     * @throws java.lang.Exception
     */
    @Override
    public void getCollections(final Map clientid) throws Exception
    {
        // Creation of a separated thread
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    serverSideProcessor.getCollections(clientid);
                }
                catch (Throwable t)
                {
                    Log.error("RemoteServerImpl", "getCollections", t);
                }
            }
        };
        // The call returns as soon as the thread starts. The collections are fetched in the
        // background, and any failure is only logged, never reported to the caller.
        t.start();
    }

    /**
     * allows users to get the collections of baskets.
     *
     * @param clientid
     * @throws java.lang.Exception
     */
    @Override
    public Basket[] getBaskets(Map clientid) throws Exception
    {
        return serverSideProcessor.getBaskets(clientid);
    }

    /**
     * Allows users to send a basket to the basket server to store
     * the information.
     *
     * @param clientid
     * @param basket The basket to be stored.
     * @throws java.lang.Exception
     */
    @Override
    public void sendBasket(Map clientid, Basket basket) throws Exception
    {
        serverSideProcessor.sendBasket(clientid, basket);
    }

    /**
     * Allows users to create a new basket
     *
     * @param clientid
     * @param bData
     * @throws java.lang.Exception
     */
    @Override
    public void createBasket(Map clientid, BasketData bData) throws Exception
    {
        serverSideProcessor.createBasket(clientid, bData);
    }

    /**
     * allows users to send a wave to the basketserver to be stored
     *
     * @param clientid
     * @param wave Wave to be saved.
     * @throws java.lang.Exception
     */
    @Override
    public void sendWave(Map clientid, Wave wave) throws Exception
    {
        serverSideProcessor.sendWave(clientid, wave);
    }

    @Override
    public void sendWave(Map clientid, Wave[] wave) throws Exception
    {
        serverSideProcessor.sendWave(clientid, wave);
    }

    /**
     * called when a single bss must be added or edited to a basket
     *
     * @param clientid
     * @param basketid
     * @param bss
     */
    @Override
    public void basketSymbolAdded(Map clientid, String basketid, BasketSymbolStatus bss) throws Exception
    {
        serverSideProcessor.basketSymbolAdded(clientid, basketid, bss);
    }

    /**
     * called when multiple bss's must be added/edited to/in a basket.
     *
     * @param clientid
     * @param basketid
     * @param bss BSS to be added/edited
     */
    @Override
    public void basketSymbolAdded(Map clientid, String basketid, BasketSymbolStatus[] bss) throws Exception
    {
        serverSideProcessor.basketSymbolAdded(clientid, basketid, bss);
    }

    /**
     * This is the message called when a single BasketSymbolStatus is deleted from
     * a basket. The basket is identified by 'basketid'.
     *
     * @param clientid
     * @param basketid
     * @param symbol
     */
    @Override
    public void basketSymbolDeleted(Map clientid, String basketid, String symbol) throws Exception
    {
        serverSideProcessor.basketSymbolDeleted(clientid, basketid, symbol);
    }

    @Override
    public void basketSymbolDeleted(Map clientid, String basketid, String[] symbol) throws Exception
    {
        serverSideProcessor.basketSymbolDeleted(clientid, basketid, symbol);
    }

    /**
     * This is the message called when a basket is deleted.
     *
     * @param clientid
     * @param basketid
     */
    @Override
    public void basketDeleted(Map clientid, String basketid) throws Exception
    {
        serverSideProcessor.basketDeleted(clientid, basketid);
    }

    /**
     * This is the message called when baskets are deleted.
     *
     * @param clientid
     * @param basketid
     */
    @Override
    public void basketDeleted(Map clientid, String[] basketid) throws Exception
    {
        serverSideProcessor.basketDeleted(clientid, basketid);
    }

    /**
     * This is the message called when baskets are to be archived.
     *
     * @param clientid
     * @param basketid
     */
    @Override
    public void archive(Map clientid, String[] basketid) throws Exception
    {
        serverSideProcessor.archive(clientid, basketid);
    }

    @Override
    public void basketEdited(Map clientid, String basketid, EditBasket editBasket) throws Exception
    {
        serverSideProcessor.basketEdited(clientid, basketid, editBasket);
    }

    /**
     * This is the message from a client to override/update a bss
     * inside a basket.
     *
     * @param clientid
     * @param basketid
     * @param bss
     */
    @Override
    public void basketSymbolEdited(Map clientid, String basketid, EditBSS bss) throws Exception
    {
        serverSideProcessor.basketSymbolEdited(clientid, basketid, bss);
    }

    /**
     * This is the message from a client to override/update bss's
     * inside a basket.
     *
     * @param clientid
     * @param basketid
     * @param bss
     */
    @Override
    public void basketSymbolEdited(Map clientid, String basketid, EditBSS[] bss) throws Exception
    {
        serverSideProcessor.basketSymbolEdited(clientid, basketid, bss);
    }

    /**
     * Returns the locked baskets information, keyed by the basketid
     * of each locked basket.
     */
    @Override
    public Map getLockedBaskets() throws Exception
    {
        return serverSideProcessor.getLockedBaskets();
    }

    /**
     * client sends the server a ping to signal the client is still alive.
     * @param clientid
     */
    @Override
    public void ping(Map clientid) throws Exception
    {
        String subid = (String) clientid.get("subid");
        String compid = (String) clientid.get("compid");
        String[] ips = (String[]) clientid.get("CALLER_IP_ADDRESSES");
        boolean secondaryServer = "true".equalsIgnoreCase((String) clientid.get("secondaryServer"));

        synchronized (connectedMap)
        {
            Client client = (Client) connectedMap.get(subid);
            // A ping from a subid that is not in connectedMap registers it again and reports a
            // reconnect, not a connect. This covers a client moved to disconnectedMap, one already
            // timed out, or one never connected.
            if (client != null)
            {
                client.updateLastPingTime();
            }
            else
            {
                // Removing the subid from disconnectedMap keeps the TIME_TO_LIVE sweep from timing
                // out a client whose heartbeats have resumed.
                disconnectedMap.remove(subid);
                client = new Client(secondaryServer);
                Log.notice("RemoteServerImpl", "ping(clientid)",
                        "Server started receiving heartbeats for client " + subid + ". Adding client back to server's connected users list");
                connectedMap.put(subid, client);
                serverSideProcessor.reconnect(compid, subid, ips, secondaryServer);
            }
        }
    }

    /**
     * called whenever a client has sent a list of opening
     * position objects.
     *
     * @param clientid
     * @param position
     */
    @Override
    public void sendOpeningPosition(Map clientid, Position[] position) throws Exception
    {
        serverSideProcessor.sendOpeningPosition(clientid, position);
    }

    /**
     * called when opening positions are edited.
     */
    @Override
    public void openingPositionEdited(Map clientid, EditPosition[] epos) throws Exception
    {
        serverSideProcessor.openingPositionEdited(clientid, epos);
    }

    /**
     * This method is used to delete position(s).
     *
     * @param clientId client making the request
     * @param positionKeys PositionKeys of the position(s) to be deleted.
     */
    @Override
    public void openingPositionDeleted(Map clientId, PositionKey[] positionKeys) throws Exception
    {
        // A null or empty array is rejected with a logged exception before the processor is
        // called.
        if (positionKeys != null && positionKeys.length > 0)
        {
            serverSideProcessor.openingPositionDeleted(clientId, positionKeys);
        }
        else
        {
            String errorMsg = "No Position keys provided to delete.";
            Log.error(CLASS_NAME, "openingPositionDeleted", errorMsg);

            throw new Exception(errorMsg);
        }
    }

    /**
     * this gets an array of opening Position objects from
     * the Server and returns that to the caller
     */
    @Override
    public Position[] getOpeningPositions(Map clientid) throws Exception
    {
        return serverSideProcessor.getOpeningPositions(clientid);
    }

    /**
     * This method is used to delete IOI(s). Keys not found in the
     * indication store are logged and skipped.
     *
     * @param clientId client making the request
     * @param ioiKeys keys of the IOI(s) to be deleted.
     */
    @Override
    public void deleteIOI(Map clientId, String[] ioiKeys, boolean inbound) throws Exception
    {
        // A null or empty array is rejected with a logged exception before the indication store is
        // read.
        if (ioiKeys != null && ioiKeys.length > 0)
        {
            IndicationCollection ioiCollection = ZConnection.getIndicationStore();
            List<IOI> ioiList = new ArrayList<>();
            for (String ioiKey : ioiKeys)
            {
                IOI ioi = (IOI) ioiCollection.get(ioiKey);
                if (ioi == null)
                {
                    Log.error(CLASS_NAME, "deleteIOI", "IOI not found for IOI key : " + ioiKey);
                }
                else
                {
                    ioiList.add(ioi);
                }
            }
            // Three keys with one unknown give an array of two. If every key is unknown, the
            // processor still receives an empty array. A key given twice adds its lookup result
            // twice.
            IOI[] iois = ioiList.toArray(new IOI[ioiList.size()]);

            serverSideProcessor.deleteIOI(clientId, iois, inbound);
        }
        else
        {
            String errorMsg = "No IOI keys provided to delete.";
            Log.error(CLASS_NAME, "deleteIOI", errorMsg);

            throw new Exception(errorMsg);
        }
    }

    /**
     * used to send an object to the server.
     *
     * @param clientid
     * @param obj
     */
    @Override
    public void sendObject(Map clientid, Object obj) throws Exception
    {
        serverSideProcessor.sendObject(clientid, obj);
    }

    /**
     * Allow users to send un-archive basket
     *
     * @param clientid
     */
    @Override
    public void unArchiveBaskets(Map clientid, String userName, String[] nameArray, boolean isCompressed, String fileName) throws Exception
    {
        serverSideProcessor.unArchiveBaskets(clientid, userName, nameArray, isCompressed, fileName);
    }

    /**
     * Allow users to import un-archive basket from archive file
     *
     * @param clientid
     */
    @Override
    public void importArchivedData(Map clientid, final String archiveFileNamePath) throws Exception
    {
        serverSideProcessor.importArchivedData(clientid, archiveFileNamePath);
    }

    /**
     * get a list of all archived files available on server
     *
     * @param clientid
     */
    @Override
    public String[] getArchivedFiles(Map clientid) throws Exception
    {
        return serverSideProcessor.getArchivedFiles(clientid);
    }

    /**
     * This is the message called when a client wants to create a basket allocation group
     *
     * @param clientid
     * @param basketid
     * @param allocationAccount
     */
    @Override
    public void basketAllocationAccountAdded(Map clientid, String basketid, AllocationAccount allocationAccount) throws Exception
    {
        serverSideProcessor.basketAllocationAccountAdded(clientid, basketid, allocationAccount);
    }

    /**
     * This is the message called when a client wants to edit a basket allocation group
     *
     * @param clientid
     * @param basketid
     * @param allocationAccount
     */
    @Override
    public void basketAllocationAccountEdited(Map clientid, String basketid, AllocationAccount allocationAccount) throws Exception
    {
        serverSideProcessor.basketAllocationAccountEdited(clientid, basketid, allocationAccount);
    }

    /**
     * This is the message called when a client wants to delete basket allocation groups
     *
     * @param clientid
     * @param basketid
     * @param allocationAccountList
     */
    @Override
    public void basketAllocationAccountsDeleted(Map clientid, String basketid, List allocationAccountList) throws Exception
    {
        serverSideProcessor.basketAllocationAccountsDeleted(clientid, basketid, allocationAccountList);
    }

    @Override
    public void connectTarget(Map clientid, String sessionQualifier, String targetCompID) throws Exception
    {
        serverSideProcessor.connectTarget(clientid, sessionQualifier, targetCompID);
    }

    @Override
    public void endOfDay(Map clientid, String sessionQualifier, String targetCompID) throws Exception
    {
        serverSideProcessor.endOfDay(clientid, sessionQualifier, targetCompID);
    }

    @Override
    public void setInboundMessageSeqNo(Map clientid, String sessionQualifier, String targetCompID, int seqNo) throws Exception
    {
        serverSideProcessor.setInboundMessageSeqNo(clientid, sessionQualifier, targetCompID, seqNo);
    }

    @Override
    public void setOutboundMessageSeqNo(Map clientid, String sessionQualifier, String targetCompID, int seqNo) throws Exception
    {
        serverSideProcessor.setOutboundMessageSeqNo(clientid, sessionQualifier, targetCompID, seqNo);
    }

    @Override
    public int[] getMessageSeqNo(Map clientid, String sessionQualifier, String targetCompID) throws Exception
    {
        return serverSideProcessor.getMessageSeqNo(clientid, sessionQualifier, targetCompID);
    }

    @Override
    public void doArchiving(Map clientid) throws Exception
    {
        serverSideProcessor.doArchiving(clientid);
    }

    @Override
    public void deleteInboundOrders(Map clientid, String[] ticketIds) throws Exception
    {
        serverSideProcessor.deleteInboundOrders(clientid, ticketIds);
    }

    @Override
    public String[] getServerStatus(Map clientid, String nodeName) throws Exception
    {
        return serverSideProcessor.getServerStatus(clientid, nodeName);
    }

    /*
    * This is a method to help test the network load between server and OMS/Trademonitor instances.
    */
    @Override
    public void testNetwork(Map clientId, int loops, int randomByteSize) throws Exception
    {
        serverSideProcessor.testNetwork(clientId, loops, randomByteSize);
    }

    @Override
    public String[][] getUnarchivedBaskets(Map clientByteId, boolean isDecompressionRequired,
                                           String compressedFileName) throws Exception
    {
        return serverSideProcessor.getUnarchivedBaskets(clientByteId, isDecompressionRequired, compressedFileName);
    }

    /**
     * Allows a client to revert the symbols in a wave to their original
     * status.
     *
     * @param clientId
     * @param basketId
     * @param waveId
     * @throws Exception
     */
    @Override
    public void unCommitWave(Map clientId, String basketId, String waveId) throws Exception
    {
        serverSideProcessor.unCommitWave(clientId, basketId, waveId);
    }

    /**
     * Returns the Trade monitor status.
     */
    @Override
    public TradeMonitorStatusMessage getTradeMonitorStatus() throws Exception
    {
        return ServerStartupProcess.getTradeMonitorStatus();
    }

    /**
     * Returns the system health status.
     */
    @Override
    public Map getSystemHealthStatus() throws Exception
    {
        return ServerStartupProcess.getInstance().getSystemHealthStatus(1, false);
    }

    @Override
    public void sendOutboundMessages(Map clientid, MessageBean messageBean) throws Exception
    {
        serverSideProcessor.sendOutboundMessages(clientid, messageBean);
    }

    @Override
    public void sendInboundMessages(Map clientid, MessageBean messageBean) throws Exception
    {
        serverSideProcessor.sendInboundMessages(clientid, messageBean);
    }

    @Override
    public void setValidatorParams(Map map) throws Exception
    {
        serverSideProcessor.setValidatorParams(map);
    }

    @Override
    public Map getValidatorParams() throws Exception
    {
        return serverSideProcessor.getValidatorParams();
    }

    /**
     * This is the message from a client to override/update symbols
     * inside a wave.
     *
     * @param clientid
     * @param basketid
     * @param waveid
     * @param wss
     */
    @Override
    public void waveSymbolEdited(Map clientid, String basketid, String waveid, EditWSS[] wss) throws Exception
    {
        serverSideProcessor.waveSymbolEdited(clientid, basketid, waveid, wss);
    }

    @Override
    public LockedObjects getLockedObjects() throws Exception
    {
        return serverSideProcessor.getLockedObjects();
    }

    @Override
    public LockedObjects forceUnlock(String senderSubID, LockedObjects objectToUnlock) throws Exception
    {
        return serverSideProcessor.forceUnlock(senderSubID, objectToUnlock);
    }

    @Override
    public void archiveInboundTickets(Map clientId, List ticketIds) throws Exception
    {
        serverSideProcessor.archiveInboundTickets(clientId, ticketIds);
    }

    @Override
    public void waveEdited(Map clientid, String basketid, String waveid, EditWave editWave) throws Exception
    {
        serverSideProcessor.waveEdited(clientid, basketid, waveid, editWave);
    }

    @Override
    public Map getCustomerAccounts(String userid, String client) throws Exception
    {
        return serverSideProcessor.getCustomerAccounts(userid, client);
    }

    @Override
    public List getCustomColumns(String compId, String subId) throws Exception
    {
        return serverSideProcessor.getCustomColumns(compId, subId);
    }

    @Override
    public List getStagingMessages(String subid) throws Exception
    {
        return serverSideProcessor.getStagingMessages(subid);
    }

    @Override
    public long getLowerBoundUniqueId(int tenPercent, short number) throws Exception
    {
        return serverSideProcessor.getLowerBoundUniqueId(tenPercent, number);
    }

    @Override
    public List getDestinations(String compId) throws Exception
    {
        return serverSideProcessor.getDestinations(compId);
    }

    @Override
    public UserProfile getUserProfile(String userName, String sessionQualifier) throws Exception
    {
        return serverSideProcessor.getUserProfile(userName, sessionQualifier);
    }

    @Override
    public void publishInboundTickets(Map clientId) throws Exception
    {
        serverSideProcessor.publishInboundTickets(clientId);
    }

    @Override
    public void processFile(String filePath, String destination, int action) throws Exception
    {
        serverSideProcessor.processFile(filePath, destination, action);
    }

    @Override
    public String[] getSharedUsers(String subid) throws Exception
    {
        return serverSideProcessor.getSharedUsers(subid);
    }

    @Override
    public Object ConfigUtil(Object config) throws Exception
    {
        return ServerSideUtil.ConfigUtil(config);
    }
    
    @Override
    public Object invokeSecurityMaster(Object securityMasterObj) throws Exception
    {
        return serverSideProcessor.invokeSecurityMaster(securityMasterObj);
    }
    
    @Override
    public Object invokeServerSideProxy(Object object) throws Exception
    {
        return ServerSideUtil.invokeServerSideProxy(object);
    }
    
    @Override
    public void handlePluginEventReply(PluginReplyEvent replyEvent, String replyDestID) throws Exception
    {
        serverSideProcessor.handlePluginEventReply(replyEvent, replyDestID);
    }

    @Override
    public void editMessages(Map clientid, EditMessage[] editMessage) throws Exception
    {
        serverSideProcessor.editMessages(clientid, editMessage);
    }
    
    @Override
    public UniqueValueIterator allocateUniqueValues(short domain) throws Exception
    {
        return serverSideProcessor.allocateUniqueValues(domain);
    }

    @Override
    public RemoteResult executeRemoteCall(RemoteCall remoteCall) throws Exception
    {
        return serverSideProcessor.executeRemoteCall(remoteCall);
    }
    
    @Override
    public void executeOnServer(String command) throws Exception
    {
        
        System.out.println("String is " + command);
    }

}
