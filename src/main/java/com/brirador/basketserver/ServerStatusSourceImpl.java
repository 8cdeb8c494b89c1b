/*
 * Fans each server status event out to registered listeners, giving every listener its own thread
 * and queue so the publisher never waits on listener code. onServerStatusEvent records the latest
 * event and enqueues it for each listener, and a listener added later first receives that recorded
 * event. Removing a listener halts its thread, after which at most one event still queued is
 * delivered.
 */
package com.brirador.basketserver;

import com.brirador.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public 
class ServerStatusSourceImpl extends ServerStatusSource {
    
    /**
     * Acts as both thread and listener: handleServerStatus only enqueues and notifies, while run,
     * on this thread, takes events in arrival order and passes them to the wrapped listener.
     */
    private 
    class ListenerQueue extends Thread implements IServerStatusListener {
        //Fields
        private List<ServerStatusEvent> queue = Collections.synchronizedList( new LinkedList<ServerStatusEvent>() );
        /**
         * Volatile so the outer loop sees halt, and also written under the queue lock so a thread
         * waiting on the queue cannot miss the change.
         */
        private volatile boolean running = true;
        
        private IServerStatusListener listener;
        
        public ListenerQueue(IServerStatusListener listener) {
            super();
            this.listener = listener;
        }
        
        //Delivers queued events to the listener until halted.
        public void run() {
            ServerStatusEvent e;
            
            while( running) {
                e = null;
                
                // wait for something to process
                synchronized( queue) {
                    // The condition is rechecked after every wake because wait can return
                    // spuriously or through an interrupt, which is swallowed. The running test
                    // lets halt end the wait even when the queue is empty.
                    while ( running && queue.size()==0) {
                        try { queue.wait(); } 
                        catch ( InterruptedException x) {}
                    }
                    //remove next event
                    if ( queue.size() > 0) {
                        // After a halt the queue may be empty, so e stays null and nothing is
                        // delivered on that pass.
                        e = (ServerStatusEvent) queue.remove(0);
                    }
                }
                
                try {
                    if ( e != null) {
                        listener.handleServerStatus(e);
                    }
                } catch( Throwable t) {
                    // Anything the listener throws is logged and swallowed so one bad event does
                    // not end this delivery thread.
                    Log.error("ServerStatusSourceImpl.ListenerQueue", "run", t);
                }
            }
        }
        //Add a server status event to the queue.
        public void handleServerStatus(ServerStatusEvent serverStatusEvent) {
            synchronized( queue) {
                queue.add(serverStatusEvent);
                // Adding and notifying under the lock that run's size check holds means a wake-up
                // cannot fall between the check and the wait.
                queue.notifyAll();
            }
        }
        
        public void halt() {
            // called to stop this thread from running
            synchronized( queue) {
                running = false;
                queue.notifyAll();
            }
        }
    }
    
    private Map<IServerStatusListener, ListenerQueue> listenerMap = Collections.synchronizedMap( new HashMap<IServerStatusListener, ListenerQueue>() );
    
    /**
     * The most recent event, replayed to listeners added afterwards; it stays null until the first
     * event arrives.
     */
    private ServerStatusEvent cachedServerStatusEvent;
    
    //Construct a default instance.
    public ServerStatusSourceImpl() { super(); }
    
    //Adds a server status listener to the list.
    public void addServerStatusListener(IServerStatusListener serverStatusListener) {
        // Holding the map lock across start, put and replay keeps onServerStatusEvent out
        // meanwhile, so a new listener gets the cached event and then every later one, with none
        // missed or doubled.
        synchronized(listenerMap) {
            ListenerQueue listenerQueue = new ListenerQueue(serverStatusListener);
            listenerQueue.start();
            listenerMap.put(serverStatusListener, listenerQueue);
            if (cachedServerStatusEvent != null)
                listenerQueue.handleServerStatus(cachedServerStatusEvent);
        }
    }
    
    //Removes a server status listener from the list.
    public void removeServerStatusListener(IServerStatusListener serverStatusListener) {
        // An unknown listener gives null here and nothing else happens.
        ListenerQueue listenerQueue = (ListenerQueue) listenerMap.remove(serverStatusListener);
        if (listenerQueue != null)
            listenerQueue.halt();
    }
    
    //Propagates a server status event to the queue.
    public void onServerStatusEvent(ServerStatusEvent serverStatusEvent) {
        // Updating the cache and fanning out under one lock keeps every queue receiving events in
        // the same order as the cache changes.
        synchronized(listenerMap) {
            cachedServerStatusEvent = serverStatusEvent;
            for (ListenerQueue listenerQueue : listenerMap.values())
                listenerQueue.handleServerStatus(serverStatusEvent);
        }
    }
    
}
