/*
 * A single instance, created when the class loads, reads its settings and starts a scanning
 * thread. Callers pass check the current disconnected and connected subscriber IDs. check records
 * when each ID was first seen and drops IDs that are connected again, and the thread scans the
 * records every 20 seconds. All access to forCleanUp is synchronized on the singleton, so check
 * and a scan never interleave.
 */
package com.brirador.utils.jms;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Utility for cleaning up JMS leaks.
 * Subscribers reported as disconnected are tracked; if one stays disconnected
 * for at least JMS_CLIENT_TIME_OUT it is force-unsubscribed from every active
 * topic so that JMS can release its resources.
 * A subscriber that reconnects in the meantime is dropped from tracking.
 * 
 */
public class JMSCleanUp {

    private static JMSCleanUp clean = new JMSCleanUp();

    /**
     * Maps a subscriber ID to its SubscriberEntry; each key equals its entry's subId.
     */
    private Map forCleanUp = new HashMap();
    
    static long HEARTBEAT_CHECK_PERIOD, JMS_CLIENT_TIME_OUT;
    
    private static final int FIVE_MIN = 300000;
    
    /**
     * equals and hashCode use only subId, so two entries for one subscriber are equal whatever
     * their start times.
     */
    private static class SubscriberEntry {
        
        String subId;
        long startTime;
        
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o instanceof SubscriberEntry) {
                SubscriberEntry entry = (SubscriberEntry)o;
                return subId.equals(entry.subId);
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return subId.hashCode(); 
        }
    }
    
    
    private JMSCleanUp() {
    	HEARTBEAT_CHECK_PERIOD = PropertyFile.getInstance().getBasketServerHeartbeatDelay(30000);
		// The defaults are 30000 ms for the heartbeat period and 5 * 60000 = 300000 ms, five
		// minutes, for the timeout.
		JMS_CLIENT_TIME_OUT = PropertyFile.getInstance().getBasketServerJMSClientTimeOut(5 * 60000);
		JMSCleanUpThread thread = new JMSCleanUpThread();
        // A daemon thread, so its endless loop does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
	}
        
    public static JMSCleanUp getInstance() {
        return clean;
    }
    
    
    /**
     * Elements of disconnection are cast to String, so any other type throws ClassCastException;
     * connection is only queried by key.
     */
    public synchronized void check(List disconnection, Map connection) {
        
        Iterator it = disconnection.iterator();
        while(it.hasNext()) {
            String subId = (String)it.next();
            SubscriberEntry entry = (SubscriberEntry)forCleanUp.get(subId);
            // Only the first report starts the clock; later reports of the same ID keep the
            // original startTime, so the timeout is not reset.
            if(entry == null ) {
                entry = new SubscriberEntry();
                entry.subId = subId;
                entry.startTime = System.currentTimeMillis();
                forCleanUp.put(subId, entry);
            }
        }
        
        // Removes through the iterator to avoid ConcurrentModificationException. An ID present in
        // both arguments is added and then removed in the same call.
        it = forCleanUp.keySet().iterator();
        while(it.hasNext()) {
            String key =(String)it.next();
            SubscriberEntry entry = (SubscriberEntry)forCleanUp.get(key);
            boolean status = connection.containsKey(entry.subId);
            if(status) it.remove();
        }
    }
    
    
    private class JMSCleanUpThread extends Thread {
        
        
        @Override
        public void run() {
            while(true) {
                try {
                    
                    synchronized(JMSCleanUp.this) {
                        Iterator it = forCleanUp.keySet().iterator();
                        while(it.hasNext()) {
                            String key = (String) it.next();
                            SubscriberEntry entry = (SubscriberEntry)forCleanUp.get(key);
                            long diff = System.currentTimeMillis() - entry.startTime;

                            // With the default 300000 ms timeout, an entry started at t=0 becomes
                            // due at t=300000 ms. It is handled by the first scan after that, up
                            // to 20000 ms later.
                            if(diff >= JMS_CLIENT_TIME_OUT) {
                                // The entry is removed before unsubscribing, so it is not retried.
                                // If forceUnsubscribe throws, the rest of that pass is skipped and
                                // the error is logged below.
                                it.remove();
                                JMSSource jmsSource = JMSSource.getInstance();
                                for(String topic : jmsSource.getActiveTopicNames()) {
                                    jmsSource.forceUnsubscribe(topic, entry.subId, true);
                                }
                            } 
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.error("JMSCleanUpThread", "run", e);
                }

                try {
                    // Sleeps outside the lock, so check is not blocked between scans.
                    Thread.sleep(20000L);
                }catch(Exception e) {
                    e.printStackTrace();
                }      
            }
        }
    }

    
    
}
