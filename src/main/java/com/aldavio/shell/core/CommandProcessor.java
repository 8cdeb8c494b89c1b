/*
 * Runs shell commands as static methods. Each method takes the tokenized command line, with the
 * command word at index 0 and its arguments after it, and returns the text shown to the user. Each
 * method checks the token count first and returns a usage message on a mismatch. Algorithm
 * commands call PTSManager and AlgorithmManager, always with 0, 0 as the two numeric arguments.
 * start, compile and compileAll turn names into files under the algorithm directory and reject any
 * path outside it through isInAlgorithmDir. The log level commands convert between level names and
 * the numbers 1 to 8 through logLevelMap.
 */
package com.aldavio.shell.core;

import com.brirador.basketserver.ServerSideConnection;
import com.brirador.main.AlgorithmManager;
import com.brirador.main.PTSManager;
import com.brirador.neuron.client.AlgorithmException;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.logging.LogLevel;
import com.brirador.zclasses.RemoteTable;
import com.aldavio.exception.AlgorithmError;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class CommandProcessor {
    private static String CLASS_NAME = CommandProcessor.class.getName();
    
    private static final String VERSION = "20120627023010001";
    private static final String ERROR_MESSAGE = "Invalid command argument. Type help for more information.";
    private static final String NEW_LINE = "\r\n";
    /**
     * Maps log level names to the numbers users type for sloglevel; being a LinkedHashMap, it
     * keeps insertion order, so the help text lists the levels in ascending number order.
     */
    private static Map < String, Integer > logLevelMap = new LinkedHashMap < String, Integer >();
    
    static {
        // Numbering runs from 1 for DEBUG up to 8 for EMERGENCY; getloglevel reports these numbers
        // and displaySetLogLevelHelp prints them.
        logLevelMap.put(LogLevel.DEBUG.getName(), 1);
        logLevelMap.put(LogLevel.INFO.getName(), 2);
        logLevelMap.put(LogLevel.NOTICE.getName(), 3);
        logLevelMap.put(LogLevel.WARNING.getName(), 4);
        logLevelMap.put(LogLevel.ERROR.getName(), 5);
        logLevelMap.put(LogLevel.CRITICAL.getName(), 6);
        logLevelMap.put(LogLevel.ALERT.getName(), 7);
        logLevelMap.put(LogLevel.EMERGENCY.getName(), 8);
    }
    
    /**
     * Starts algorithm
     * format start <full/relative algo name>
     * @param pListString.
     * @return String result of command.
     */
    public static String start(List < String > pListString) {
        // Needs exactly the command word and one name: "start Foo" is accepted, while "start"
        // alone or "start A B" gets the usage message.
        if (pListString != null && pListString.size() == 2) {
            
            String algoName = pListString.get(1);
            String algorithmDir = PTSManager.getAlgorithmDir(0, 0);
            // The name is resolved inside the algorithm directory; for example, directory /algos
            // and name Foo give /algos/Foo.class.
            String algoWithoutExt = algorithmDir + File.separator + algoName;
            File classFile = new File(algoWithoutExt + ".class");
            
            Log.debug(CLASS_NAME, "start", algoName);
            
            // The containment check runs on the canonical path, so a name that resolves outside
            // the directory gets the same "no class file" reply as a missing file and is never
            // loaded.
            if (isInAlgorithmDir(classFile, algorithmDir) && classFile.exists()) {
                try {
                    //force load the algorithm before starting
                    PTSManager.loadAlgorithm(classFile.getAbsolutePath(), 0, 0);
                    
                    //start the algorithm
                    boolean isStarted = AlgorithmManager.startAlgorithm(algoName, 0, 0, null);
                    
                    // A false return from startAlgorithm is reported as a failure without an
                    // exception.
                    if (isStarted) {
                        Log.debug(CLASS_NAME, "start", algoName + " started successfully");
                        return "Algorithm " + algoName + " started successfully";
                    } else {
                        Log.error(CLASS_NAME, "start", "failed to start " + algoName);
                        return ("Could not start the algorithm " + algoName) + NEW_LINE + " see log for more details.";
                    }
                    
                } catch (final Throwable e) {
                    // An AlgorithmException carrying the singleton error code is logged at notice
                    // with just its message; any other throwable is logged as an error with its
                    // trace. In both cases the user gets the same failure text.
                    if (e instanceof AlgorithmException && ((AlgorithmException) e).getErrorCode() == AlgorithmError.singleton_error.message.getCode()) {
                        Log.notice(CLASS_NAME, "start", "Error occured while processing the start command. ", new Object[] {e.getMessage()});
                    } else {
                        Log.error(CLASS_NAME, "start", "Error occured while processing the start command. ", e);
                    }
                    return ("Could not start the algorithm " + algoName) + NEW_LINE + " see log for more details.";
                }
            } else {
                // Also reached when the class file lies outside the algorithm directory.
                Log.debug(CLASS_NAME, "start", "No file exists for algorithm " + algoName);
                return "No class file exists in the server workspace for the algorithm " + algoName;
            }
            
        } else {
            return "Invalid Command. start should be followed by algorithm name. type help for help.";
        }
    }
    
    /**
     * Stops algorithm. 
     * format: stop <full Algo Name>
     * @param pListString .
     * @return String result of command.
     */
    public static String stop(List < String > pListString) {
        // Needs exactly the command word and the algorithm instance name.
        if (pListString != null && pListString.size() == 2) {
            
            String algoName = pListString.get(1);
            try {
                Log.debug(CLASS_NAME, "stop", "stopping " + algoName);
                // Only names in the current top-level list are stopped; any other name returns "No
                // such algorithm running" without calling stopAlgorithm.
                if (AlgorithmManager.getTopLevelAlgorithms().contains(algoName)) {
                    AlgorithmManager.stopAlgorithm(algoName, 0, 0);
                    Log.debug(CLASS_NAME, "stop", "stopped " + algoName + " successfully");
                    return "algorithm " + algoName + " is stopped successfully";
                }
                Log.debug(CLASS_NAME, "stop", "No algorithm with name " + algoName + " running");
                return "No such algorithm running";
            } catch (final Exception e) {
                Log.error(CLASS_NAME, "stop", "stop command failed.", e);
                return e.getMessage() + " see log for more details.";
            }
        } else {
            return "Invalid Command. stop should be followed by algorithm instance name. type help for help.";
        }
    }
    
    /**
     * Stops all runnig algorithms.
     * @param pListString .
     * @return String result of command.
     */
    public static String stall(List < String > pListString) {
        // stall takes no arguments; any extra token gives ERROR_MESSAGE.
        if (pListString != null && pListString.size() == 1) {
            StringBuilder result = new StringBuilder("");
            
            Log.debug(CLASS_NAME, "stall", "stopping all running toplevel algorithms");
            // The loop works on a copy, so it walks a fixed snapshot even if stopping an algorithm
            // changes the manager's list.
            List < String > runningAlgos = new ArrayList < String > (AlgorithmManager.getTopLevelAlgorithms());
            
            if (runningAlgos.size() == 0) {
                Log.debug(CLASS_NAME, "stall", "No algorithm is running to stop");
                result.append("No toplevel algorithm is running at this moment");
            } else {
                // Each algorithm gets its own line. A failure to stop one is written into the
                // result and the loop moves on to the next.
                for (int i = 0; i < runningAlgos.size(); i++) {
                    result.append(NEW_LINE);
                    String algoName = runningAlgos.get(i).toString();
                    
                    try {
                        AlgorithmManager.stopAlgorithm(algoName, 0, 0);
                        Log.debug(CLASS_NAME, "stall", "stopped algorithm " + algoName);
                        result.append(algoName + "stopped successfully");
                    } catch (final Exception e) {
                        Log.error(CLASS_NAME, "stall", "stall command failed.", e);
                        result.append(algoName + "failed to stop. See log for more details");
                    }
                }
            }
            return result.toString();
        } else {
            return ERROR_MESSAGE;
        }
    }
    
    /**
     * List of running algorithm of server.
     * format: listAlgorithms
     * @param pListString .
     * @return String result of command.
     */
    public static String listAlgorithms(List < String > pListString) {
        if (pListString != null && pListString.size() == 1) {
            StringBuilder result = new StringBuilder("Following is the list of running algorithms");
            result.append(NEW_LINE);
            
            Vector < String > algosList = AlgorithmManager.getTopLevelAlgorithms();
            
            // An empty list returns a message of its own, without the header built above.
            if (algosList.size() == 0) {
                Log.debug(CLASS_NAME, "listAlgorithms", "No toplevel algorithm is running");
                return "No toplevel algorithm is running at this moment";
            } else {
                for (final String algoName : algosList) {
                    result.append(algoName);
                    result.append(NEW_LINE);
                }
            }
            Log.debug(CLASS_NAME, "listAlgorithms", "List of Algorithms: " + result);
            return result.toString();
        } else {
            return ERROR_MESSAGE;
        }
    }
    
    /**
     * List of baskets running on the server.
     * @param pListString .
     * @return String result of command.
     */
    public static String listBaskets(List < String > pListString) {
        if (pListString != null && pListString.size() == 1) {
            StringBuilder result = new StringBuilder("Following is the list of available baskets");
            result.append(NEW_LINE);
            // The names listed are the keys of the ZConnection basket store.
            Set < String > baskets = ZConnection.getBasketStore().keySet();
            if (baskets.size() == 0) {
                Log.debug(CLASS_NAME, "listBaskets", "No baskets available at this moment");
                return "No baskets available at this moment";
            } else {
                
                for (final String basket : baskets) {
                    result.append(basket);
                    result.append(NEW_LINE);
                }
            }
            Log.debug(CLASS_NAME, "listBaskets", "List of baskets " + result);
            return result.toString();
        } else {
            return ERROR_MESSAGE;
        }
    }
    
    /**
     * Returns the current loglevel of server.
     * format: getloglevel
     * @param pListString .
     * @return String result of command.
     */
    public static String getloglevel(List < String > pListString) {
        if (pListString != null && pListString.size() == 1) {
            final Level logLevel = Log.getLogLevel();
            // A level name that is not in the map is reported with value 1, the same number as
            // DEBUG.
            Integer value = logLevelMap.get(logLevel.getName());
            if (value == null) {
                value = 1;
            }
            Log.debug(CLASS_NAME, "getloglevel", "Current log level is " + logLevel.getName());
            return "[ LOG_LEVEL = " + logLevel.getName() + ", Value= " + value + " ]";
        } else {
            return ERROR_MESSAGE;
        }
    }
    
    /**
     * Modifies the current loglevel of server.
     * format: sloglevel <level>
     * @param pListString .
     * @return String result of command.
     */
    public static String setloglevel(List < String > pListString) {
        if (pListString != null && pListString.size() == 2) {
            final String setLevel = pListString.get(1);
            try {
                Log.debug(CLASS_NAME, "setloglevel", "Setting loglevel to " + setLevel);
                // "?" prints the help text instead of changing the level.
                if (setLevel.equals("?")) {
                    return displaySetLogLevelHelp();
                } else {
                    String oldLogLevelName = Log.getLogLevel().getName();
                    // The argument must be a number; input such as "info" makes parseInt throw,
                    // and the catch below turns that into the error message.
                    Log.setLogLevel(Integer.parseInt(setLevel));
                    
                    String newLogLevelName = Log.getLogLevel().getName();
                    Log.alert(CLASS_NAME, "setloglevel", "changed logLevel to " + newLogLevelName);
                    return "[ Previous LOG_LEVEL = " + oldLogLevelName + " , Current LOG_LEVEL = " + newLogLevelName + " ]";
                }
                
            } catch (final Exception ex) {
                Log.error(CLASS_NAME, "setloglevel", ex);
                return ("ERROR occured while setting loglevel. see log for more details\r\nFormat is sloglevel <Value>. type 'sloglevel ?' for help.");
            }
        } else {
            return ("Invalid Command. Format is sloglevel <Value>. type 'sloglevel ?' for help.");
        }
        
    }
    
    /**
     * returns the avilable loglevels that are supported by server.
     * @return String result of command.
     */
    private static String displaySetLogLevelHelp() {
        // Builds the help text as one line per map entry, in the form "number - name", in map
        // order.
        StringBuilder result = new StringBuilder(
            "The following log levels are supported." + NEW_LINE + "Example: To set to info level use the command sloglevel 2" + NEW_LINE);
        Iterator < Map.Entry < String, Integer >> logIterator = logLevelMap.entrySet().iterator();
        while (logIterator.hasNext()) {
            Map.Entry < String, Integer > pairs = logIterator.next();
            result.append(pairs.getValue());
            result.append(" - ");
            result.append(pairs.getKey());
            result.append(NEW_LINE);
        }
        return result.toString();
    }
    
    /**
     * returns the version information of server.
     * @param pListString .
     * @return String result of command.
     */
    public static String info(List < String > pListString) {
        if (pListString != null && pListString.size() == 1) {
            try {
                Log.debug(CLASS_NAME, "info", "Getting version information");
                // Reports the connection version plus the destinations and comp ids from the
                // remote table; any throwable is logged as a warning and returned as "Error: "
                // followed by its message.
                final ZConnection lZConnection = ZConnection.getInstance();
                final RemoteTable lRemoteTable = lZConnection.getRemoteTable();
                String result = "Version=" + lZConnection.getVersion() + NEW_LINE;
                result += "Destinations=" + Arrays.asList(lRemoteTable.getAllDestinations()) + NEW_LINE;
                result += "CompIds=" + Arrays.asList(lRemoteTable.getAllCompIds());
                Log.info(CLASS_NAME, "info", result);
                return result;
            } catch (final Throwable e) {
                Log.warning(CLASS_NAME, "info", "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
                return "Error: " + e.getMessage();
            }
        } else {
            return ERROR_MESSAGE;
        }
    }
    
    /**
     * Compiles one or more algorithms of server.
     * format: compile <algo1, algo2, etc>
     * @param pListString .
     * @return String result of command.
     */
    public static String compile(List < String > pListString) {
        // Each token after the command word may hold a comma-separated list. For example,
        // ["compile", "A,B", "C,"] gives A, B and C, and empty pieces are dropped. If every piece
        // is empty, compileAlgos gets an empty list and returns an empty string.
        if (pListString != null && pListString.size() > 1) {
            
            ArrayList < String > commandList = new ArrayList < String > (pListString);
            // Removes the command word; the copy leaves the caller's list unchanged.
            commandList.remove(0);
            
            List < String > algoNames = new ArrayList < String >();
            
            for (String algoList : commandList) {
                
                for (String algoName : algoList.split(",")) {
                    
                    algoName = algoName.trim();
                    
                    if (!algoName.equals("")) {
                        algoNames.add(algoName);
                    }
                }
                
            }
            return compileAlgos(algoNames);
            
        } else {
            
            return "Invalid Command. compile should be follwed by \",\" seperated list of algorithm names. type help for help.";
        }
    }
    
    /**
     * Compiles All algorithms of server.
     * format: compileAll
     * @param pListString .
     * @return String result of command.
     */
    public static String compileAll(List < String > pListString) {
        if (pListString != null && pListString.size() == 1) {
            String toplevelDirPath = PTSManager.getAlgorithmDir(0, 0);
            File toplevelDir = new File(toplevelDirPath);
            // Accepts only names ending in ".java". The directory listing is not recursive and
            // yields bare file names, which compileAlgos then prefixes with the algorithm
            // directory.
            final FilenameFilter fnf = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".java")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            // A path that is not a directory, for example one that does not exist, gets a message
            // instead of a listing.
            if (toplevelDir.isDirectory()) {
                List < String > filesList = Arrays.asList(toplevelDir.list(fnf));
                return compileAlgos(filesList);
            } else {
                return "Toplelve directory not available in algorithms";
            }
            
        } else {
            return ERROR_MESSAGE;
        }
    }
    
    /**
     * helper function which performs the algorithm compilition.
     * Compiler is used to compile the algorithm.
     * @param algoList .
     * @return String result of command.
     */
    private static String compileAlgos(List < String > algoList) {
        final String method_name = "compileAlgos";
        StringBuilder result = new StringBuilder("");
        // Starts as the total count and drops by one for each success, so successes are size minus
        // fail; three names with two compiled give "success: 2 fail: 1".
        int fail = algoList.size();
        
        // The leading line break and the closing summary are only added when more than one name is
        // given.
        if (fail > 1) {
            result.append(NEW_LINE);
        }
        String toplevelDir = PTSManager.getAlgorithmDir(0, 0);
        
        for (String path : algoList) {
            // A bare name is completed, for example "Foo" becomes /algos/Foo.java. A name that
            // already contains a separator is kept as given, and the containment check below
            // decides whether it is accepted.
            if (!path.endsWith(".java")) {
                path = path + ".java";
            }
            if (!path.contains(File.separator)) {
                path = toplevelDir + File.separator + path;
            }
            
            if (isInAlgorithmDir(new File(path), toplevelDir) && new File(path).exists()) {
                Log.notice(CLASS_NAME, method_name, "name " + path);
                try {
                    // Compilation is done by loading the algorithm; any throwable counts as a
                    // failure because fail is then not decremented.
                    PTSManager.loadAlgorithm(path, 0, 0);
                    result.append(path + " Compiled successfully.");
                    Log.debug(CLASS_NAME, method_name, path + " Compiled successfully.");
                    fail--;
                } catch (final Throwable e) {
                    Log.error(CLASS_NAME, method_name, "Comilation failed for " + path, e);
                    result.append(path + " Failed to compile. See log for details");
                }
            } else {
                // A missing or out-of-directory file also counts as a failure, since fail is not
                // decremented.
                result.append(path + " Java file does not exist");
            }
            result.append(NEW_LINE);
            
        }
        if (algoList.size() > 1) {
            result.append("Result: success: " + (algoList.size() - fail) + " fail: " + fail);
            Log.info(CLASS_NAME, method_name, "comilation completed : success = " + (algoList.size() - fail) + ",fail = " + fail);
        }
        return result.toString();
    }
    
    /**
     * Checks whether the given file lies inside the algorithm directory.
     * @param file file to check.
     * @param algorithmDir algorithm directory.
     * @return true if the file is located within the algorithm directory.
     */
    private static boolean isInAlgorithmDir(File file, String algorithmDir) {
        try {
            String base = new File(algorithmDir == null ? "" : algorithmDir).getCanonicalPath();
            // The trailing separator stops a sibling such as /algos2/Foo.java from matching the
            // prefix /algos.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // The canonical form resolves ".." segments and symbolic links before the prefix
            // comparison.
            return file.getCanonicalPath().startsWith(base);
        } catch (final IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            Log.error(CLASS_NAME, "isInAlgorithmDir", e);
            return false;
        }
    }
    
    /**
     * Returns currently connected user names.
     * @param pListString .
     * @return String result of command.
     */
    public static String users(List < String > pListString) {
        if (pListString != null && pListString.size() == 1) {
            StringBuilder result = new StringBuilder("");
            try {
                Set < String > usersList = ServerSideConnection.getProtocolDriver().getConnectedUsers();
                // A null or empty set of users gives "No active users."
                if (usersList != null && usersList.size() > 0) {
                    result.append("Connected Users: ");
                    result.append(NEW_LINE);
                    Iterator < String > users = usersList.iterator();
                    while (users.hasNext()) {
                        result.append(users.next());
                        result.append(NEW_LINE);
                    }
                } else {
                    result.append("No active users.");
                }
            } catch (final Exception e) {
                Log.error(CLASS_NAME, "users", e);
                // On failure, only the exception message is returned to the user; the full error
                // goes to the log.
                return e.getMessage();
            }
            return result.toString();
        } else {
            return ERROR_MESSAGE;
        }
    }
}
