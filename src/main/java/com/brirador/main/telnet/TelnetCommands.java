/*
 * Defines every command a telnet session can run: each constant holds the name shown in help, an
 * argument hint and a description, and overrides process to act on the typed words and the
 * session's starter, returning text for the user. Most constants pass the word list unchanged to
 * CommandProcessor and return its reply. HELP, EXIT and EXIT_STOP work through the starter
 * instead. HELP builds its table from the starter's own getCommands list, so each starter
 * advertises only the constants it registers.
 */
package com.brirador.main.telnet;

import com.brirador.utils.Log;
import com.aldavio.shell.core.CommandProcessor;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public enum TelnetCommands {
    HELP("help", "", "print help information") {
        public String process(List<String> pListString, ITelnetStarter fStarter) throws Exception {
            String functionName = "process";
            String functionSignature = functionName + "(List<String>,fStarter)";

            // DO NOT CHANGE THE FOLLOWING FORMAT!
            Log.debug(CLASS_NAME + '.' + this.commandName(), functionSignature, "[pListString] = {0}",
                    Arrays.asList(pListString));
            // DO NOT CHANGE THE PRECEEDING FORMAT!
            try {

                // The menu comes from the starter, not from values(), so a constant the starter
                // does not register (the faceless starter leaves out USERS) is not listed.
                String result = displayMenu(fStarter.getCommands());
                return result;
            } catch (RuntimeException e) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.warning(CLASS_NAME + '.' + this.commandName(), functionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
                // DO NOT CHANGE THE PRECEEDING FORMAT!
                throw e;
            } catch (Error e) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.warning(CLASS_NAME + '.' + this.commandName(), functionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
                // DO NOT CHANGE THE PRECEEDING FORMAT!
                throw e;
            } catch (Exception e) {
                // DO NOT CHANGE THE FOLLOWING FORMAT!
                Log.debug(CLASS_NAME + '.' + this.commandName(), functionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
                // DO NOT CHANGE THE PRECEEDING FORMAT!
                throw e;
            } // end-try
        } // end method process
    },

    EXIT("exit", "", "exit telnet") {
        public String process(List<String> pListString, ITelnetStarter fStarter) throws Exception {
            String result = "";
            String functionName = "process";
            String functionSignature = functionName + "(List<String>, fStarter)";
            // DO NOT CHANGE THE FOLLOWING FORMAT!
            Log.debug(CLASS_NAME + '.' + this.commandName(), functionSignature, "[pListString] ={0} ", Arrays
                    .asList(pListString));
            // DO NOT CHANGE THE PRECEEDING FORMAT!

            if (pListString.size() == 1) {
                // Clearing the starter's processor releases this session's claim. The login check
                // throws "Another session is in progress" while a different processor is set, so
                // this null lets a new session register. The running process is not stopped.
                fStarter.setProcessor(null);

            } else {
                // Any word after exit counts as invalid: the session stays registered and the user
                // gets ERROR_MESSAGE back.
                result = ERROR_MESSAGE;
            }
            return result;

        } // method process
    },

    EXIT_STOP("x", "", "exit telnet and stop associated process") {
        public String process(List<String> pListString, ITelnetStarter fStarter) throws Exception {
            String result = "";
            String functionName = "process";
            String functionSignature = functionName + "(List<String>, fStarter)";
            // DO NOT CHANGE THE FOLLOWING FORMAT!
            Log.debug(CLASS_NAME + '.' + this.commandName(), functionSignature, "[pListString] ={0} ", Arrays
                    .asList(pListString));
            // DO NOT CHANGE THE PRECEEDING FORMAT!

            if (pListString.size() == 1) {
                // Unlike EXIT, this goes through the starter's stop rather than only releasing the
                // processor. It runs only when the list holds a single entry, as with EXIT.
                fStarter.stop();

            } else {
                result = ERROR_MESSAGE;
            }
            return result;

        } // method process
    },

    LS("ls", "", "list running top level algorithms") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            // This constant checks no arguments; CommandProcessor gets the whole list and its
            // returned text is the reply, as for the other delegating constants below.
            return CommandProcessor.listAlgorithms(pListString);
        }
    },

    /**
     * The "<instance_name>" hint is display text only; any check that a name was given is left to
     * CommandProcessor.stop.
     */
    STOP("stop", "<instance_name>", "stop named instance of top level algorithm") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.stop(pListString);
        }
    },

    STOPALL("stall", "", "stop all running top level algorithms") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.stall(pListString);
        }
    },

    START("start", "<name>", "start named top level algorithm") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.start(pListString);
        }
    },

    COMPILE("compile", "<name>[,name...]",
            "compile named top level algorithm(s)(name can optionally include the absolute path of the file).") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.compile(pListString);
        }
    },

    COMPILEALL("compileall", "", "compile all algorithm(s) from toplevel algorithms folder") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.compileAll(pListString);
        }
    },

    INFO("info", "", "information and version") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.info(pListString);
        }
    },

    BASKETSLIST("baskets", "", "list baskets") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.listBaskets(pListString);
        }
    },

    USERS("users", "", "list active users") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.users(pListString);
        }
    },

    GETLOGLEVEL("gloglevel", "", "returns current loglevel") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.getloglevel(pListString);
        }
    },

    SETLOGLEVEL("sloglevel", "<value>", "sets to specified loglevel. type 'sloglevel ?' for options.") {
        public String process(List<String> pListString, ITelnetStarter fStarter) {
            return CommandProcessor.setloglevel(pListString);
        }
    };

    /**
     * The name printed first in each help row, and the text used in this enum's log source names,
     * e.g. "TelnetCommands.help".
     */
    private final String commandName;

    /**
     * The argument hint printed after the name in help, such as "<name>". It is empty for commands
     * that take no arguments.
     */
    private final String extention;

    private final String description;

    /**
     * Help rows end with carriage return plus line feed, the line ending a telnet client expects.
     */
    private static final String NEW_LINE = "\r\n";

    /**
     * Reply returned by EXIT and EXIT_STOP when they get extra words.
     */
    private static final String ERROR_MESSAGE = "Invalid Command. type help for help.";

    private static final String CLASS_NAME = "TelnetCommands";

    /**
     * Leaves the extension and description empty; none of the constants above use this
     * constructor.
     */
    TelnetCommands(String commnadName) {
        this(commnadName, "", "");
    }

    TelnetCommands(String commandName, String extention, String description) {
        this.commandName = commandName;
        this.extention = extention;
        this.description = description;
    }

    /**
     * Each constant overrides this; the result is written back to the user, and an empty string
     * means nothing to show.
     */
    abstract String process(List<String> pListString, ITelnetStarter fStarter) throws Exception;

    /**
     * @return Command Name
     */
    public String commandName() {
        return this.commandName;
    }

    /**
     * @return Command Extension
     */
    public String extention() {
        return this.extention;
    }

    /**
     * @return Command Description
     */
    public String description() {
        return this.description;
    }

    /**
     * builds the help text listing the given commands.
     * 
     * @param pList
     *            the reference list of commands to use as standard.
     * @return the help text.
     */
    private static String displayMenu(List<TelnetCommands> pList) {
        // Finds the widest "name extension" cell so that every description lines up; the 1 counts
        // the separating space.
        int lMaxLength = 0;
        // to print as a table.
        for (int i = 0; i < pList.size(); i++) {

            // For STOP: "stop" is 4 characters, plus 1, plus 15 for "<instance_name>", giving 20.
            int lLength = pList.get(i).commandName().length() + 1 + pList.get(i).extention().length();
            if (lLength > lMaxLength) {
                lMaxLength = lLength;
            }
        }
        String result = "Supported commands are :" + NEW_LINE;
        for (int i = 0; i < pList.size(); i++) {
            // rightPad widens the cell to lMaxLength, so " - " starts in the same column on every
            // row. With a width of 20, "help " gains 15 spaces before " - print help information".
            // An empty list leaves only the heading line.
            result = result + StringUtils.rightPad(pList.get(i).commandName() + ' ' + pList.get(i).extention(), lMaxLength) + " - "
                    + pList.get(i).description();
            result = result + NEW_LINE;
        }
        return result;
    } // end method displayMenu
}
