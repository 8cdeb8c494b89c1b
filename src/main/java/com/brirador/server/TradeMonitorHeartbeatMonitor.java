/*
 * Runs a process-wide background heartbeat against the remote trade monitor when that monitor is
 * enabled. Each poll fetches a FlatFilePointer and publishes it to MessageCacheManager, and the
 * first successful poll also compares resource validators. Each poll then reports connection
 * transitions, ping status changes and the health map to a single static listener. The listener
 * must be set before getInstance() first creates the singleton. Any failure drops the remote
 * handle, which is fetched again on the next poll.
 */
package com.brirador.server;

import com.brirador.main.ResourceValidator;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.utils.messages.FlatFilePointer;
import com.aldavio.utils.messages.MessageCacheManager;

/**
 * This class attempts to maintain a connection to the trade monitor. It keeps track of the coming and going of that connection.
 */
public final class TradeMonitorHeartbeatMonitor {



	/**
	 * Volatile so that the double-checked locking in getInstance() and ensureNoSingleton() sees a
	 * fully constructed instance.
	 */
	private static volatile TradeMonitorHeartbeatMonitor singleton;
    /**
     * Receives every callback from the heartbeat thread.
     */
    private static TradeMonitorHeartbeatListener tradeMonitorHeartbeatListener;

    /**
     * Last ping status passed to the listener; it starts at 0, so a later poll returning 1 fires
     * heartbeatStatusChanged.
     */
    private int pingStatus = 0;
    /**
     * Set only after a comparison that did not throw, so the check runs once per instance, even
     * across reconnects.
     */
    private boolean resourceCheckComplete;
    private FlatFilePointer flatFilePointer = null;

    /**
     * Throws once getInstance() has created the singleton, which keeps static setup ordered before
     * use.
     */
    private static void ensureNoSingleton(String methodName) {
        if (singleton != null) {
            synchronized (TradeMonitorHeartbeatMonitor.class) {
                if (singleton != null) {
                    throw new RuntimeException(methodName + "() must be invoked prior to getInstance().");
                }
            }
        }
    }

    /**
     * Must be invoked before getInstance().
     */
    public static void setTradeMonitorHeartbeatListener(TradeMonitorHeartbeatListener tradeMonitorHeartbeatListener) {
        ensureNoSingleton("setTradeMonitorHeartbeatListener");
        TradeMonitorHeartbeatMonitor.tradeMonitorHeartbeatListener = tradeMonitorHeartbeatListener;
    }

    public static TradeMonitorHeartbeatMonitor getInstance() {
        if (singleton == null) {
            synchronized (TradeMonitorHeartbeatMonitor.class) {
                if (singleton == null) {
                    singleton = new TradeMonitorHeartbeatMonitor();
                }
            }
        }
        return singleton;
    }

    /**
     * With a configured delay of 5000, polls are 15000 ms apart. Each call starts another polling
     * thread.
     */
    public void initTradeMonitorHeartbeat() {
        if (PropertyFile.getInstance().getTradeMonitorEnabled()) {
            final long duration = PropertyFile.getInstance().getTradeMonitorHeartbeatDelay(3000) + 10000L; // heartbeat delay (3 secs default) plus ten secs
            new Thread() {
                @Override
                public void run() {
                    initTradeMonitorHeartbeat(duration);
                }
            }.start();
        }
    }



    private void initTradeMonitorHeartbeat(long duration) {

        Log.notice("TradeMonitorHeartbeatMonitor", "initTradeMonitorHeartbeat", "Started trade monitor heartbeat thread.");

        // Starting as UNKNOWN makes the first poll report either reestablished or lost, whichever
        // happens.
        final int STATUS_UNKNOWN = 0, STATUS_UP = 1, STATUS_DOWN = 2;
        int tradeMonitorUp = STATUS_UNKNOWN;
        ITradeMonitor tradeMonitor = null;

        while (true) {

            try {

                // A null handle means this is the first poll or the previous one failed, so a
                // fresh handle is fetched.
                if (tradeMonitor == null) {
                    tradeMonitor = TradeMonitorFactory.getTradeMonitor();
                }

                flatFilePointer = tradeMonitor.pingStatus();
                int pingResult = flatFilePointer.getPingStatus();
                // The pointer is published before any listener call, so a listener failure cannot
                // stop it.
                MessageCacheManager.INSTANCE.setDBCommitFlatFilePointer(flatFilePointer);

                if (!resourceCheckComplete) {
                    String resourceValidatorXML = tradeMonitor.getResourceValidatorXML();
                    String[] errorMsgs = ZConnection.getInstance().getResourceValidator().compare(ResourceValidator.createResourceValidator(resourceValidatorXML));
                    if ((errorMsgs != null) && (errorMsgs.length > 0)) {
                        tradeMonitorHeartbeatListener.resourceConflict(errorMsgs);
                    }
                    resourceCheckComplete = true;
                }

                // The finally block marks the connection UP even if the listener throws, so the
                // callback is not repeated each poll. Ping changes are only compared from the next
                // poll on.
                if (tradeMonitorUp != STATUS_UP) {
                    try {
                        Log.notice("TradeMonitorHeartbeatMonitor", "initTradeMonitorHeartbeat", "Connection to trade monitor established.");
                        tradeMonitorHeartbeatListener.connectionToTradeMonitorReestablished();
                    } catch (Throwable t) {
                        Log.error("TradeMonitorHeartbeatMonitor", "initTradeMonitorHeartbeat", t);
                    } finally {
                        tradeMonitorUp = STATUS_UP;
                    }
                } else if (pingResult != pingStatus) {
                    pingStatus = pingResult;
                    // Statuses 1 and 2 fetch the error message; any other status fetches the OK
                    // message.
                    String errorMessage =
                        (pingResult == 1) || (pingResult == 2) ?
                        tradeMonitor.getErrorMessage() :
                        tradeMonitor.getOKMessage();
                    tradeMonitorHeartbeatListener.heartbeatStatusChanged(pingResult, errorMessage);
                }

                // Sent on every successful poll, not only when something changes.
                tradeMonitorHeartbeatListener.statusUpdate(2, tradeMonitor.getSystemHealthStatusMessageMap());

            } catch (Throwable t) {
                // Any throwable in the poll, listener exceptions included, counts as a lost
                // connection.
                tradeMonitor = null;
                if (tradeMonitorUp != STATUS_DOWN) {
                    try {
                        Log.error("TradeMonitorHeartbeatMonitor", "initTradeMonitorHeartbeat", "Connection to trade monitor down.");
                        // Replaces the last good pointer with one built from nulls, 0L and status
                        // 3.
                        flatFilePointer = new FlatFilePointer(null, 0L, null, 3);
                        MessageCacheManager.INSTANCE.setDBCommitFlatFilePointer(flatFilePointer);
                        tradeMonitorHeartbeatListener.connectionToTradeMonitorLost();
                    } catch (Throwable tt) {
                        Log.error("TradeMonitorHeartbeatMonitor", "initTradeMonitorHeartbeat", tt);
                    } finally {
                        tradeMonitorUp = STATUS_DOWN;
                    }
                }
            } finally {
                try {
                    // Runs after every poll, whether it succeeded or failed. Interrupts are
                    // swallowed, so the loop never exits.
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
