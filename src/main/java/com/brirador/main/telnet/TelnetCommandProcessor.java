package com.brirador.main.telnet;

import java.util.List;

/**
 * a telnet command processor interface.
 * <P>
 * TelnetCommandProcessors execute a command that was entered in a telnet session.
 */
public interface TelnetCommandProcessor {
    public static final String CLASS_NAME = "TelnetCommandProcessor";
    public static final String VERSION = "20090521123809001";

    /**
     * returns the command that this object is expecting to process.
     * 
     * @return command the expected command.
     * @throws Exception
     *             if retrieving or instantiating command fails.
     */
    public String getCommand() throws Exception;

    /**
     * tells the processor to process the command the given arguments (if any).
     * 
     * @param pListArguments
     *            the list of arguments that accompany the command.
     * @throws Exception
     *             if processing fails.
     */
    public void process(List<String> pListArguments) throws Exception;
}
