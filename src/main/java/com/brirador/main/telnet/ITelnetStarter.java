package com.brirador.main.telnet;

import java.util.List;

public interface ITelnetStarter extends TelnetNode {
    public static final String VERSION = "20110930021230001";

    /**
     * inits the Starter with the current user
     * @param pUser the user.
     * @param pPassword the password.
     * @throws Exception
     */
    void initUser(String pUser, String pPassword) throws Exception;

    /**
     * gets the current processor being used for telnetting.
     * 
     * @return telnetProcessor the current processor.
     * @throws Exception
     **/
    ITelnetProcessor getProcessor() throws Exception;

    /** sets the current processor being used for telnetting. 
     * @param pProcessor 
     * @throws Exception */
    void setProcessor(ITelnetProcessor pProcessor) throws Exception;

    /**
     * @return List Of Commands for telnet
     */
    List<TelnetCommands> getCommands();

    /** stops the running process. 
     * @throws Exception */
    void stop() throws Exception;
}
