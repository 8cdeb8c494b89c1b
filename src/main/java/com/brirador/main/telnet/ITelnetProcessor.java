package com.brirador.main.telnet;

/**
 * TelnetProcessor represents a telnet connection.
 */
public interface ITelnetProcessor extends Runnable {
    public static final String CLASS_NAME = "TelnetProcessor";
    public static final String VERSION = "20110930021230001";
    public static final int TELNET_ECHO = 1;
    public static final int TELNET_WILL = 251;
    public static final int TELNET_WONT = 252;
    public static final int TELNET_DO = 253;
    public static final int TELNET_DONT = 254;
    public static final int TELNET_IAC = 255;

    /**
     * gets the instance of the current faceless Telnet starter.
     * 
     * @return facelesTelnetStarter
     * @throws Exception
     */
    ITelnetStarter getStarter() throws Exception;

    /** gets a line of input. @return the line of input from the opened telnet.
     * @throws Exception  */
    String readLine() throws Exception;

    /**
     * writes the given data to the user.
     * 
     * @param pBuf
     *            the byte array containing the data to write to the user.
     * @throws Exception */
    void write(byte[] pBuf) throws Exception;

    /**
     * write the given data to the user.
     * 
     * @param pString
     *            the data to write to the user.
     * @throws Exception */
    void write(String pString) throws Exception;

    /**
     * stops the telnet processor. could be called from outside or inside if the user enters it.
     * @throws Exception 
     */
    void stop() throws Exception;
}
