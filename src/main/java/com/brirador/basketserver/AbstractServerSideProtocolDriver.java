package com.brirador.basketserver;

import java.util.Map;

/**
 * Supplies empty defaults for the startup, timeout and flush hooks, so a subclass overrides only
 * the ones it needs.
 */
public abstract class AbstractServerSideProtocolDriver implements
                                                      IServerSideProtocolDriver
{
    public AbstractServerSideProtocolDriver()
    {
    }

    //override this method to execute your start up logic
    //for server side startup
    public void startUp() throws Throwable
    {
    }

    //override this method to execute your setup logic 
    //for RMI service side
    public void startUpRMI() throws Throwable
    {
    }

    //override this method to execute your setup logic 
    //for JMS service side
    public void startUpJMS() throws Throwable
    {
    }

    public void clientTimedOut(String subID)
    {
    }
    
    public void flushAllMessagesOfTicket(Map clientInfo, String[] ticketIDs) throws Exception {
    	
    }
}
