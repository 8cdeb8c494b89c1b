/*
 * Holds three trade-monitor flags in one lazily created, process-wide instance and turns them into
 * problem descriptions. The setters and getDescription all lock the same instance, so a
 * description is always built from a consistent set of flags. The flags start as connected with no
 * error and no conflict, so getDescription returns an empty list until a setter reports a problem.
 */
package com.brirador.basketserver;

import java.util.LinkedList;
import java.util.List;

/**
 * The ServerStatus class encapsulates 
 * the status of the major server processes.
 **/
public final
class ServerStatus {

    //Singleton
    private static volatile ServerStatus singleton;
    
    //Fields
    private boolean isTradeMonitorConnected=true;
    private boolean isTradeMonitorError=false;
    private boolean isTradeMonitorVersionConflict=false;
    
    /**
     * Double-checked locking: the volatile field lets the unlocked first read skip the lock once
     * the instance exists, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static ServerStatus getInstance() {
        //Single check
        if( singleton == null) {
            synchronized(ServerStatus.class) {
                //Double check
                if( singleton == null) {
                    singleton = new ServerStatus();
                }
            }
        }
        
        return singleton;
    }
    
    //Setters
    
    public synchronized void setTradeMonitorConnected(boolean b) { isTradeMonitorConnected = b; } 
    public synchronized void setTradeMonitorError(boolean b) { isTradeMonitorError = b; } 
    public synchronized void setTradeMonitorVersionConflict(boolean b) { isTradeMonitorVersionConflict = b; } 
    
    //Returns descriptions of the current problems, if any.
    public synchronized List getDescription() {
        List descriptionList = new LinkedList();
        
        // At most one problem is reported, in priority order: disconnection hides an error, and an
        // error hides a version conflict. For example, connected=false with error=true yields only
        // the connection message.
        if ( !isTradeMonitorConnected ) 
            descriptionList.add("Cannot establish connection to trade monitor.\nThe process may not be running.");
        else if ( isTradeMonitorError )
            descriptionList.add("An error has occurred in the trade monitor.\nSee trade monitor log for details.");
        else if ( isTradeMonitorVersionConflict )
            descriptionList.add("The trade monitor version conflicts with the server version.\nSee basket server log for details.");
        
        // A new list is built on each call and is empty when no flag signals a problem; changing
        // it does not touch the flags.
        return descriptionList;
    }
}
