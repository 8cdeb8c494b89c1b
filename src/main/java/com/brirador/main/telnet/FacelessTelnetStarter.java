package com.brirador.main.telnet;

import com.brirador.utils.Log;

import java.util.List;
import java.util.Vector;

public class FacelessTelnetStarter extends TelnetStarter {
    private List<TelnetCommands> facelessCommands = new Vector<>();

    private static final String VERSION = "20130404123010002";
    private static final String CLASS_NAME = FacelessTelnetStarter.class.getName();

    static {
        // DO NOT CHANGE THE FOLLOWING FORMAT!
        Log.notice(CLASS_NAME, "static", "VERSION={0}", VERSION);
        // DO NOT CHANGE THE PRECEEDING FORMAT!
    }

    public FacelessTelnetStarter() {
        super();
        addCommands();
    }

    /**
     * creates a starter for the given user and password, with the faceless commands.
     * 
     * @param pStringUser
     *            the user name
     * @param pStringPassword
     *            the password
     */
    public FacelessTelnetStarter(String pStringUser, String pStringPassword) {
        super(pStringUser, pStringPassword);
        addCommands();
    }

    private void addCommands() {
        facelessCommands.add(TelnetCommands.HELP);
        facelessCommands.add(TelnetCommands.EXIT);
        facelessCommands.add(TelnetCommands.EXIT_STOP);
        facelessCommands.add(TelnetCommands.INFO);
        facelessCommands.add(TelnetCommands.LS);
        facelessCommands.add(TelnetCommands.BASKETSLIST);
        facelessCommands.add(TelnetCommands.COMPILE);
        facelessCommands.add(TelnetCommands.COMPILEALL);
        facelessCommands.add(TelnetCommands.START);
        facelessCommands.add(TelnetCommands.STOP);
        facelessCommands.add(TelnetCommands.STOPALL);
        facelessCommands.add(TelnetCommands.GETLOGLEVEL);
        facelessCommands.add(TelnetCommands.SETLOGLEVEL);
    }

    /**
     * @return List Of Commands for faceless telnet starter
     */
    @Override
    public List<TelnetCommands> getCommands() {
        return facelessCommands;
    }

}
