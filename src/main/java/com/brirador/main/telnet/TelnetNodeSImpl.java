package com.brirador.main.telnet;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class TelnetNodeSImpl implements TelnetNode {
    public static final String CLASS_NAME = "TelnetNodeSImpl";
    public static final String VERSION = "20150210131346002";

    /**
     * property to determine the port to serve telnet on.
     */
    public static final String PROPERTY_PORT = "Telnet_Port";

    /** older port property, read when Telnet_Port is blank. */
    public static final String OLD_PROPERTY_PORT = "Faceless_Telnet_Port";

    static {
        if (Log.isLogDebug()) {
            // DO NOT CHANGE THE FOLLOWING FORMAT!
            Log.info(CLASS_NAME, "static", "VERSION={0}", VERSION);
            // DO NOT CHANGE THE PRECEEDING FORMAT!
        }
    }

    private String fUser;

    private String fPassword;

    private String fHost;

    private int fPort;

    /** timeout in milliseconds. */
    private int fTimeout;

    /**
     * gets a new <code>TelnetNodeSImpl</code>.
     * 
     */
    public TelnetNodeSImpl() {
        super();
    }

    /**
     * gets a new <code>TelnetNodeSImpl</code>, set's the host and port on which it could or will be listening, get's the Property file
     * Instance and instantiates the timeout from it.
     * 
     */
    public TelnetNodeSImpl(String pStringUser, String pStringPassword) {
        super();
        setUser(pStringUser);
        setPassword(pStringPassword);

        PropertyFile lPropertyFile = PropertyFile.getInstance();
        String lAddressAndPort = lPropertyFile.getProperty(PROPERTY_PORT);
        if (StringUtils.isBlank(lAddressAndPort)) {
            lAddressAndPort = lPropertyFile.getProperty(OLD_PROPERTY_PORT);
        } // end-if
        if (StringUtils.isBlank(lAddressAndPort)) {
            throw new IllegalStateException("neither " + PROPERTY_PORT + " nor " + OLD_PROPERTY_PORT + " is set");
        } // end-if

        // the value is either "port" or "host:port"
        String lPortStrings[] = lAddressAndPort.split(":", 2);
        setHost(lPortStrings.length >= 2 && !StringUtils.isBlank(lPortStrings[0]) ? lPortStrings[0].trim() : "127.0.0.1");
        setPort(Integer.parseInt(lPortStrings[lPortStrings.length - 1].trim()));
        String lTimeout = lPropertyFile.getProperty("Telnet_Timeout");
        if (StringUtils.isBlank(lTimeout)) {
            lTimeout = lPropertyFile.getProperty("Faceless_Telnet_Timeout", Integer.toString(3600));
        }

        setTimeout(Integer.parseInt(lTimeout) * 1000);
    }

    /**
     * gets the host name of interface on which to listen.
     * 
     * @return the host name on which the socket listens for connections.
     */
    public String getHost() {
        return fHost;
    }

    /**
     * gets the password for this <code>TelnetNodeSImpl</code>.
     * 
     * @return the password for this <code>TelnetNodeSImpl</code>.
     */
    public String getPassword() {
        return fPassword;
    }

    /**
     * gets the port on which to listen.
     * 
     * @return the port on which to listen.
     */
    public int getPort() {
        return fPort;
    }

    /**
     * gets the timeout.
     * 
     * @return the time out for this <code>TelnetNodeSImpl</code>.
     */
    public int getTimeout() {
        return fTimeout;
    }

    /**
     * gets the user for this <code>TelnetNodeSImpl</code>.
     * 
     * @return the user for this <code>TelnetNodeSImpl</code>.
     */
    public String getUser() {
        return fUser;
    }

    /**
     * sets the host of interface on which to listen.
     * 
     * @param pString
     *            the new host for this <code>TelnetNodeSImpl</code>.
     */
    public void setHost(String pString) {
        fHost = pString;
    }

    /**
     * sets the password for this <code>TelnetNodeSImpl</code>.
     * 
     * @param pString
     *            the password to set for this <code>TelnetNodeSImpl</code>.
     */
    public void setPassword(String pString) {
        fPassword = pString;
    }

    /**
     * sets the port on which to listen.
     * 
     * @param pport
     *            the new port on which to listen is set.
     */
    public void setPort(int pport) {
        fPort = pport;
    }

    /**
     * sets the time out for this <code>TelnetNodeSImpl</code>.
     * 
     * @param pint
     *            the time out to set for this <code>TelnetNodeSImpl</code>.
     */
    public void setTimeout(int pint) {
        fTimeout = pint;
    }

    /**
     * sets the user for this <code>TelnetNodeSImpl</code>.
     * 
     * @param pString
     *            the user to set for this <code>TelnetNodeSImpl</code>.
     */
    public void setUser(String pString) {
        fUser = pString;
    }

    /**
     * returns a string representation of this node; the password is masked.
     * 
     * @return a string representation of this node.
     */
    public String toString() {
        String rString = null;
        ToStringBuilder rToStringBuilder = new ToStringBuilder(this);
        rToStringBuilder.appendSuper(super.toString());
        rToStringBuilder.append("user", fUser);
        rToStringBuilder.append("password", fPassword == null ? null : "****");
        rToStringBuilder.append("host", fHost);
        rToStringBuilder.append("port", fPort);
        rToStringBuilder.append("timeout", fTimeout);
        rString = rToStringBuilder.toString();
        return rString;
    } // end method toString

}
