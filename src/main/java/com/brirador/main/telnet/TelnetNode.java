package com.brirador.main.telnet;

public interface TelnetNode {
    public static final String CLASS_NAME = "TelnetNode";
    public static final String VERSION = "20090521110259000";

    /**
     * gets the user name the starter was initialized with.
     * 
     * @return user name
     * @throws Exception
     */
    public String getUser() throws Exception;

    /**
     * gets the password the starter was initialized with.
     * 
     * @return password
     * @throws Exception
     */
    public String getPassword() throws Exception;

    /**
     * gets the host name of interface on which to listen.
     * 
     * @return the host name on which the socket listens for connections.
     * @throws Exception
     *             if retrieving the host name fails.
     */
    public String getHost() throws Exception;

    /**
     * gets the port number on which to listen for connections.
     * 
     * @return the port on which the Telnet processor listens for incoming connections.
     * @throws Exception
     *             if retrieving the port fails.
     */
    public int getPort() throws Exception;

    /**
     * returns the timeout in milliseconds.
     * 
     * @return timeOut the amount of millisseconds before the telnet session will timeout.
     * @throws Exception
     *             if retrieving the timeout for the loop fails.
     */
    int getTimeout() throws Exception;

    /**
     * gives the ITelnetStater processing instructions
     * 
     * @throws Exception
     */
    public void process() throws Exception;
}
