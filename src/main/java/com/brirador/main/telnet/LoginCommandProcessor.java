package com.brirador.main.telnet;

import com.brirador.utils.Log;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * a telnet command processor which does the faceless login command.
 *
 */
public class LoginCommandProcessor {
    private static final String CLASS_NAME = "LoginCommandProcessor";
    public static final String VERSION = "20110930021230001";

    static {
        if (Log.isLogDebug()) {
            // DO NOT CHANGE THE FOLLOWING FORMAT!
            Log.info(CLASS_NAME, "static", "VERSION={0}", VERSION);
            // DO NOT CHANGE THE PRECEEDING FORMAT!
        }
    }

    private ITelnetProcessor fProcessor;

    /**
     * no-args constructor.
     */
    public LoginCommandProcessor() {
        super();
    } // end-constructor no-args

    /**
     * creates a new faceless command processor, and set's the processor.
     * 
     * @param pIFacelessTelnetProcessor
     *            the processor to set.
     */
    public LoginCommandProcessor(ITelnetProcessor pIFacelessTelnetProcessor) {
        super();
        setProcessor(pIFacelessTelnetProcessor);
    } // end-constructor custom

    /**
     * returns the processor set by the caller.
     * 
     * @return processor the processor to process the command.
     */
    public ITelnetProcessor getProcessor() {
        return fProcessor;
    } // end method getProcessor

    /**
     * prompts for user and password and registers the processor with its starter.
     * <P>
     * the processor is stopped if no user or password was read.
     * 
     * @return an empty string.
     * @throws Exception
     *             if processing fails or another session is in progress.
     */
    public String process() throws Exception {
        String lFunctionName = "process";
        String lFunctionSignature = lFunctionName + "(List<String>)";
        if (Log.isLogDebugNot()) {
            // DO NOT CHANGE THE FOLLOWING FORMAT!
            Log.debug(CLASS_NAME, lFunctionSignature, ">");
            // DO NOT CHANGE THE PRECEEDING FORMAT!
        } // end-if
        try {
            final ITelnetProcessor lProcessor = getProcessor();

            lProcessor.write("user: ");
            String lUser = lProcessor.readLine();
            String lPassword = null;

            if (lUser != null) {
                lProcessor.write("password: ");
                sendCommand(ITelnetProcessor.TELNET_WILL, ITelnetProcessor.TELNET_ECHO);
                sendCommand(ITelnetProcessor.TELNET_DONT, ITelnetProcessor.TELNET_ECHO);

                lPassword = lProcessor.readLine();

                sendCommand(ITelnetProcessor.TELNET_WONT, ITelnetProcessor.TELNET_ECHO);
                sendCommand(ITelnetProcessor.TELNET_DO, ITelnetProcessor.TELNET_ECHO);

                lProcessor.write("\n");

                if (lPassword != null) {
                    ITelnetStarter lStarter = lProcessor.getStarter();
                    lStarter.initUser(lUser, lPassword.toString());
                    if (lStarter.getProcessor() != lProcessor) {
                        synchronized (lStarter) {
                            ITelnetProcessor lFacelessProcessor = lStarter.getProcessor();
                            if (lFacelessProcessor != null) {
                                String lMessage = "Another session is in progress! " + lFacelessProcessor;
                                if (Log.getLogLevel().intValue() <= 4) {
                                    Log.warning(CLASS_NAME, lFunctionName, lMessage);
                                }

                                throw new Exception(lMessage);
                            }
                            lStarter.setProcessor(lProcessor);
                        }
                    }
                }
            }
            if (lUser == null || lPassword == null) {
                lProcessor.stop();
            }
        } catch (RuntimeException e) {
            if (Log.isLogWarning()) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
                // DO NOT CHANGE THE PRECEEDING FORMAT!
            } // end-if
            throw e;
        } catch (Error e) {
            if (Log.isLogWarning()) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
                // DO NOT CHANGE THE PRECEEDING FORMAT!
            } // end-if
            throw e;
        } catch (Exception e) {
            if (Log.isLogDebug()) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.debug(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
                // DO NOT CHANGE THE PRECEEDING FORMAT!
            } // end-if
            throw e;
        } finally {
            if (Log.isLogDebugNot()) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.debug(CLASS_NAME, lFunctionSignature, "<");
                // DO NOT CHANGE THE PRECEEDING FORMAT!
            } // end-if
        } // end-finally
        String lMessage = "";
        return lMessage;
    } // end method process

    private void sendCommand(int pintCommand, int pintOption) throws Exception {
        getProcessor().write(new byte[] { (byte) ITelnetProcessor.TELNET_IAC, (byte) pintCommand, (byte) pintOption });
    }

    /**
     * sets the processor set by the caller.
     * 
     * @param pIFacelessTelnetProcessor
     *            the processor to set.
     */
    public void setProcessor(ITelnetProcessor pIFacelessTelnetProcessor) {
        fProcessor = pIFacelessTelnetProcessor;
    } // end method setProcessor

    /**
     * returns a string representation of this processor.
     * 
     * @return a string representation of the command.
     */
    public String toString() {
        String rString = null;
        ToStringBuilder rToStringBuilder = new ToStringBuilder(this);
        rToStringBuilder.append("processor", fProcessor);
        rString = rToStringBuilder.toString();
        return rString;
    } // end method toString
} // end class LoginCommandProcessor
