package com.brirador.main.telnet;

import com.brirador.utils.Log;

import java.util.List;
import java.util.Vector;

public class ServerTelnetStarter extends TelnetStarter {
    private List<TelnetCommands> serverCommands = new Vector<>();

    private static final String VERSION = "20130404123010002";
    private static final String CLASS_NAME = ServerTelnetStarter.class.getName();

    static {
        // DO NOT CHANGE THE FOLLOWING FORMAT!
        Log.notice(CLASS_NAME, "static", "VERSION={0}", VERSION);
        // DO NOT CHANGE THE PRECEEDING FORMAT!
    }

    /**
     * no-args constructor.
     */
    public ServerTelnetStarter() {
        super();
        addCommands();
    }

    /**
     * creates a starter for the given user and password, with default commands for the server context.
     * 
     * @param pStringUser
     *            the user name
     * @param pStringPassword
     *            the password
     */
    public ServerTelnetStarter(String pStringUser, String pStringPassword) {
        super(pStringUser, pStringPassword);
        addCommands();
    }

    private void addCommands() {
        serverCommands.add(TelnetCommands.HELP);
        serverCommands.add(TelnetCommands.EXIT);
        serverCommands.add(TelnetCommands.EXIT_STOP);
        serverCommands.add(TelnetCommands.USERS);
        serverCommands.add(TelnetCommands.INFO);
        serverCommands.add(TelnetCommands.LS);
        serverCommands.add(TelnetCommands.BASKETSLIST);
        serverCommands.add(TelnetCommands.COMPILE);
        serverCommands.add(TelnetCommands.COMPILEALL);
        serverCommands.add(TelnetCommands.START);
        serverCommands.add(TelnetCommands.STOP);
        serverCommands.add(TelnetCommands.STOPALL);
        serverCommands.add(TelnetCommands.GETLOGLEVEL);
        serverCommands.add(TelnetCommands.SETLOGLEVEL);
    }

    /**
     * @return List Of Commands for server telnet starter
     */
    @Override
    public List<TelnetCommands> getCommands() {
        return serverCommands;
    }
}
