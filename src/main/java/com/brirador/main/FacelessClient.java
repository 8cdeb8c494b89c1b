/*
 * Starts a console-only client process that logs a user in, brings up its connections and
 * services, and then either serves a line-based command menu or hands off to a telnet node. The
 * constructor reads the mode and optional credentials from the arguments, prompts for a login when
 * fewer than three are given, and calls isValidLogin. That method checks the license, initializes
 * the connection singleton, loads data, starts services and installs a shutdown hook. All steps
 * share one status field: null means keep going, and any non-null value makes the constructor exit
 * the JVM with that code. Console output goes through spewln with a timestamp prefix, and the
 * registered hook runs shutdown, which stops algorithms and services and closes the shared console
 * streams.
 */
package com.brirador.main;

import com.brirador.base.BasketEventMediator;
import com.brirador.basketserver.DefaultCollectionsLoadListener;
import com.brirador.basketserver.SystemHealthStatusMessage;
import com.brirador.events.SystemEventManager;
import com.brirador.main.telnet.FacelessTelnetStarter;
import com.brirador.main.telnet.TelnetNode;
import com.brirador.main.telnet.TelnetStopper;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.sahara.quotefeed.QuoteManager;
import com.brirador.server.IFixConnection;
import com.brirador.server.SystemHealthStatusListener;
import com.brirador.transaction.TransactionManager;
import com.brirador.utils.AlgorithmLogger;
import com.brirador.utils.Cache;
import com.brirador.utils.ClientSideDestinationEventHandler;
import com.brirador.utils.IDataSource;
import com.brirador.utils.Log;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.InvalidUserException;
import com.brirador.utils.properties.PropertyConfigUtils;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UserProfile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.columnsfilters.ColumnFilterManagerSource;
import com.aldavio.criticalalert.CriticalAlertManagerSource;
import com.aldavio.deployment.sync.ClientSideDeploymentManager;
import com.aldavio.propertyfile.PropertyFileManagerSource;
import com.aldavio.security.LicenseManager;
import com.aldavio.services.core.PluginVersionLoggerService;
import com.aldavio.services.faceless.FacelessClientServiceRegistry;
import com.aldavio.services.faceless.StrategyServerServiceRegistry;
import com.aldavio.services.server.StrategyServerShutDownService;
import com.aldavio.shell.core.CommandProcessor;
import com.aldavio.utils.customcolumn.ImmutableColumnsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Declared final with a private constructor, and in the code shown only main creates an instance.
 * Once the hook is added, the instance is also reached from the shutdown thread.
 */
public final class FacelessClient{
	
    private static final String CLASS_NAME = "FacelessClient";
    public static final String VERSION = "20170130164532002";
    /**
     * Threshold for the expiry warning in validateLicense: 8 days remaining prints a warning, 9
     * does not.
     */
    private static final int LICENSE_WARNING_DAYS = 8;
    private static final String COMMAND_START = "start"; // Command to start the client
    private static final String COMMAND_CONSOLE = "console"; // Command to show menu
 
    /**
     * Mode values are compared against the first argument. Any value other than the strategy one
     * selects the faceless process code, driver and service registry. The deployment steps run
     * only when the argument exactly matches the faceless value.
     */
    private static final String STRATEGY_SERVER_MODE = "strategy";
    private static final String FACELESS_MODE = "faceless";
    
    /**
     * Written to the BasketServer_PROTOCOL property in isValidLogin according to the mode, before
     * the connection singleton is initialized.
     */
    private static final String STRATEGY_SERVER_DRIVER_CLASS = "com.brirador.basketserver.ClientSideInProcDriver";
    private static final String FACELESS_DRIVER_CLASS = "com.brirador.basketserver.ClientSideRMIJMSDriver";

    /**
     * Set once the JVM shutdown hook is registered. While it is false, the constructor's finally
     * block closes the console streams. Once it is true they stay open, so the hook's shutdown can
     * still print and then close them itself.
     */
    private boolean isShutdownHookAdded = false;

    /**
     * Runs once at class load and logs the version only when debug logging is enabled.
     */
    static 
    {
    	if(Log.isLogDebug())
        	{
    	         Log.info(CLASS_NAME, "static", "VERSION={0}", new Object[] {VERSION});
        	}
    }
    /**
     * Console streams shared by the static spewln and by the login and command loops. They are
     * assigned in the constructor, so spewln depends on the constructor having run first.
     */
    static BufferedReader br = null;
    static BufferedWriter out = null;
    private static Reader reader = null;
    private static Writer writer = null;
    /**
     * Timestamp prefix for every console line: the pattern yyyyMMdd_HHmmss followed by a dash
     * separator. It is public and shared by all callers.
     */
    public static SimpleDateFormat filestamp = new SimpleDateFormat("yyyyMMdd_HHmmss - ");
    
    /**
     * Menu printed before the interactive login, after each failed attempt and for any
     * unrecognized input.
     */
    static final String usageLogin = "x - exit\n" +
        "l - login\n" +
        "\n";

    private String userName;
    private String password;
    /**
     * First command-line argument. It stays null when no arguments are given, and in that case the
     * whole login flow is skipped.
     */
    private String mode;
    /**
     * Connection singleton, obtained in isValidLogin only when the console or start path is taken;
     * info and shutdown dereference it.
     */
    private ZConnection zconn;
    /**
     * Startup command taken from the fourth argument. It defaults to console when exactly three
     * arguments are given and stays null for an interactive login.
     */
    private String fCommand;
    /**
     * Process outcome: null while running. Code sets 0 for exit, -1 for a login or startup failure
     * and 1 for a license error, and the constructor passes that value to System.exit.
     */
    private Integer fStatus;
    /**
     * Built lazily in waitForInput from the starter's command list, keyed by command name.
     */
    private Map<String,FacelessClientCommand> facelessClientCommands;
    /**
     * Only the registry matching the mode is assigned and the other stays null; start and stop
     * pick the registry by the same mode test.
     */
    StrategyServerServiceRegistry strategyServerServiceRegistry;
    FacelessClientServiceRegistry facelessClientServiceRegistry;
    
    /**
     * Runs the whole lifecycle inside the constructor. Argument layouts: none does nothing; one
     * (mode) prompts for a login; three (mode, user, password) logs in directly with the console
     * command; four adds the command. For example, 'faceless user1 pw1 start' sets mode faceless
     * and command start.
     */
    private FacelessClient(String... pStrings){
        try{
        	// The close-shield wrappers let these readers and writers be closed without closing
        	// the process's own standard input and output.
        	reader = new InputStreamReader(new CloseShieldInputStream(System.in));
        	writer = new OutputStreamWriter(new CloseShieldOutputStream(System.out));
        	br = new BufferedReader(reader);
        	out = new BufferedWriter(writer);
        		// The database login session must start first. Any failure prints the trace and
        		// sets status 0, so everything else is skipped and the process exits with code 0.
        		try{
        			initLoginSession();
        		} catch(Throwable t){
        			t.printStackTrace();
        			setStatus(0);
        		}

        		// Reached only when the login session started. With no arguments nothing else
        		// happens, and the constructor returns without calling exit.
        		if (getStatus() == null){
        			if (pStrings.length >= 1){
        				this.mode = pStrings[0];
        				// The process code and service registry are chosen before login, so
        				// isValidLogin and shutdown can use the registry for the mode.
        				if(STRATEGY_SERVER_MODE.equals(mode)){
        					AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.STRATEGY_SERVER);
        					strategyServerServiceRegistry = (StrategyServerServiceRegistry) StrategyServerServiceRegistry.getInstance();
        				} else{
        					AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.FACELESS_CLIENT);
        					facelessClientServiceRegistry = (FacelessClientServiceRegistry) FacelessClientServiceRegistry.getInstance();	
        				}
        				// Fewer than three arguments means credentials are read from the console;
        				// one or two arguments both take this path, and a second argument is not
        				// read.
        				if (pStrings.length < 3){
        					spewln(usageLogin); 
        					// Loops until a valid login breaks out or a status is set. Failed or
        					// erroring attempts print the menu and wait for the next choice.
        					while (true) {
        						if (getStatus() != null){
        							break;
        						}
        						try {
        							String command = br.readLine();
        							// "x" must match exactly, while "l" is matched after trimming; the end of input counts as "x".
        							// Setting status 0 ends the loop on the next pass.
        							if (command == null || "x".equals(command)){
        								br.close();
        								setStatus(0);
        								continue;
        							}
        							// A null name or password line, as at end of input, becomes an
        							// empty string and is still submitted.
        							if ("l".equals(command.trim())) {
        								spewln("username: ");
        								String uname = br.readLine();
        								if (uname == null) {
        									uname = "";
        								}
        								spewln("password: ");
        								// The helper thread runs only while the password line is
        								// read and is told to stop right after readLine returns.
        								Buzz buzz1 = new Buzz();
        								Thread t1 = new Thread(buzz1);
        								t1.start();
        								String pword = br.readLine();
        								if (pword == null) {
        									pword = "";
        								}
        								buzz1.setFinished();

        								userName = uname;
        								password = pword.toString();

        								try {
        									// isValidLogin returns true even if later startup
        									// steps failed, so the loop is left and the status set
        									// inside decides whether the constructor exits. The
        									// success message is printed only after all of
        									// startup, including any console session, and only
        									// when no status was set.
        									if (isValidLogin()) {
        										if (getStatus() == null) {
        											display("Sucessful login.", "Start up");
        										}
        										break;
        									} else {
        										displayError("Login failed.", "Start up");
        										spewln(usageLogin); 
        									}
        								} catch (Exception e) {
        									Log.error(CLASS_NAME, "FacelessClient(String...)", e);
        									displayError("Unable to validate user.\n" + e.getMessage() + ".", "Login Error");
        									spewln(usageLogin); 
        								}
        							} else {
        								spewln(usageLogin); 
        							}
        						} catch (Exception e) {
        							spewln(e.getMessage());
        							e.printStackTrace();
        						}
        					}        			
        				} else {
        					// Direct login from the arguments. Unlike the interactive path, a
        					// failed or erroring login sets status -1, so the process exits
        					// instead of retrying.
        					userName = pStrings[1];
        					password = pStrings[2];
        					setCommand(pStrings.length > 3 ? pStrings[3] : COMMAND_CONSOLE);
        					try {
        						if (isValidLogin()) {
        							if (getStatus() == null) {
        								display("Sucessful login.", "Start up");
        							}
        						} else {
        							displayError("Login failed.", "Start up");
        							setStatus(-1);
        						}
        					} catch (Exception e) {
        						Log.error(CLASS_NAME, "FacelessClient(String...)", e);
        						displayError("Unable to validate user.\n" + e.getMessage() + ".", "Login Error");
        						setStatus(-1);
        					}
        				}
        			}
        		}
        	} finally{
        		// The streams are closed here only when no shutdown hook was installed, that is,
        		// when startup did not reach the point of adding one.
        		if(!isShutdownHookAdded){
        			IOUtils.closeQuietly(br);
        			IOUtils.closeQuietly(out);
        			IOUtils.closeQuietly(reader);
        			IOUtils.closeQuietly(writer);
        		}
        	}
        // Any status set during startup, the console loop or a telnet hand-off becomes the exit
        // code. System.exit also starts the hook if it was added.
        Integer lStatus = getStatus();
        if (lStatus != null){
            System.exit(lStatus);
        }
    }

    /**
     * Hashes the user name joined directly to the password, so user 'ab' with password 'cd' hashes
     * 'abcd'. If hashing throws, a message goes to standard output and the password is returned
     * unchanged.
     */
    private String encryptPassword(String user, String unencryptedPassword){
        String encryptedPassword = unencryptedPassword;
        try{
            encryptedPassword = AldavioPasswordService.hashAndHex(user + unencryptedPassword);
        } catch(Throwable t){
            t.printStackTrace(System.out);
            System.out.println("Failed to encrypt password.");
        }
        return encryptedPassword;
    }

    /**
     * Opens the login database session from the DB_Driver, DB_URL, DB_LoginUser and
     * DB_LoginPassword system properties. The per-user session is opened later from the profile.
     */
    private void initLoginSession() throws Exception{
        SessionFactory.initLoginSession(
                        System.getProperty("DB_Driver"),
                        System.getProperty("DB_URL"),
                        System.getProperty("DB_LoginUser"),
                        System.getProperty("DB_LoginPassword"));
    }

    /**
     * Opens the per-user database session with the password taken from the profile and also stores
     * it in the DB_Password system property. It then lets the session prepare the profile; an
     * InvalidUserException there is only logged, so login continues.
     */
    private void prepareUserSession(UserProfile up) throws Exception{
        String dbPassword = up.getDbPassword();
        System.setProperty("DB_Password", dbPassword);
        SessionFactory.initUserSession(
                        System.getProperty("DB_Driver"),
                        System.getProperty("DB_URL"),
                        System.getProperty("DB_User"),
                        dbPassword);
        IDataSource userSession = SessionFactory.getUserSession();
        try {
            userSession.prepareUserProfile(up);
        } catch (InvalidUserException iue) {
            Log.logException(5, iue);
        }
    }
    
    /**
     * Writes one timestamped line and flushes it at once. Null input prints nothing, and write
     * errors are printed to standard error rather than rethrown.
     */
    private static void spewln(String s){
        if (s == null) return;
        try {
        	String str = filestamp.format(new Date()) + s;
        	out.write(str,0,str.length());
        	out.newLine();
        	out.flush();        	
		} catch (Exception ex) {
			ex.printStackTrace();

		}
    }

    
    /**
     * The three display helpers tag a line with its level and title, e.g. '<ERROR> Start up: Login
     * failed.'.
     */
    protected void displayError(String errorMsg, String title){
        spewln("<ERROR> "+title + ": " + errorMsg);
    }

    protected void displayWarning(String message, String title){
        spewln("<WARNING> "+title + ": " + message);
    }

    protected void display(String msg, String title){
        spewln("<INFO> "+title + ": " + msg);
    }

    /**
     * Besides checking the credentials, performs the entire startup. It returns false only when
     * the credentials are rejected; every later failure is reported through the status field and
     * still yields true.
     */
    private boolean isValidLogin() throws Exception{
        display("Please wait. Validating username and password....", "Starting");
        // Credentials are hashed before the lookup. A null profile means rejection, and nothing
        // else is initialized.
        UserProfile userProfile = UserProfile.login(userName, encryptPassword(userName, password));
        if (userProfile == null) {
            displayError("Invalid username/password.", "Login Error");
            return false;
        }
        prepareUserSession(userProfile);
        PropertyFile lPropertyFile = PropertyFile.getInstance();
        // The property file is initialized from the profile before the mode-specific values below
        // are set on it.
        lPropertyFile.init(userProfile.getUserProperties());
        
        // Strategy mode also exports the shutdown service here, before the license check.
        if(STRATEGY_SERVER_MODE.equals(mode)){
        	lPropertyFile.setProperty("BasketServer_PROTOCOL", STRATEGY_SERVER_DRIVER_CLASS);
        	lPropertyFile.setProperty("StrategyServerUserName", userName);
            StrategyServerShutDownService.getInstance().exportShutdownProcess();
        } else {
        	lPropertyFile.setProperty("BasketServer_PROTOCOL", FACELESS_DRIVER_CLASS);
        	lPropertyFile.setProperty("FacelessUserName", userName);
        }
        // Telnet counts as configured when either port property is present, whatever its value.
        boolean lTelnetFlag = lPropertyFile.getProperty("Telnet_Port") != null
                || lPropertyFile.getProperty("Faceless_Telnet_Port") != null;
        // Console mode runs when asked for explicitly or when no telnet port exists. With an
        // interactive login the command is null, so if a telnet port is configured neither flag is
        // true, and the else branch processes a TelnetStopper instead of starting up.
        boolean lConsoleFlag = COMMAND_CONSOLE.equalsIgnoreCase(getCommand()) 
                || !lTelnetFlag; 
        boolean lStartFlag = COMMAND_START.equalsIgnoreCase(getCommand());
        TelnetNode lTelnetNode = null;
        if(lConsoleFlag || lStartFlag) {
            // Sets status 1 on any license problem, and the next check uses that to skip all of
            // startup.
            validateLicense(userProfile);
            if (getStatus() == null) {
                // The connection setup runs in a fixed order: properties, then initializeApp
                // (which also starts logging), then the profile, services and quote adapter, then
                // the database, then targets for the user's single sub id and comp id.
                lPropertyFile.setFaceless(true);
                    zconn = ZConnection.getInstance();
                    zconn.setProperties();
                    initializeApp();
                    if(STRATEGY_SERVER_MODE.equals(mode)){
                    	Log.notice(CLASS_NAME, "isValidLogin", "strategy mode is used.");
                    } else {
                    	Log.notice(CLASS_NAME, "isValidLogin", "faceless mode is used.");
                    }
                    zconn.initUserProfile(userProfile);
                    try {
                        zconn.connectServices();
                        zconn.initializeQuoteAdapter();
                        ClientSideDestinationEventHandler.registerDestinationConfigListener();
                        // The FIX message cache check against the server property applies only
                        // outside strategy mode.
                        if (!STRATEGY_SERVER_MODE.equals(mode)) {
                            String lServerProperty = PropertyFileManagerSource.getManager().getServerProperty("FIX_MSG_CACHE");
                            PropertyConfigUtils.validateFixMsgCacheCombination(zconn.getFixMsgCache(), lServerProperty);
                        }
                        
                        // Connect to database
                        zconn.connectDataBase();
                        Log.debug(CLASS_NAME, "connect", "Attempting to registerYConnection(" + zconn.getUserProfile().getSubId() + ").");
                        String[] subIDArray = new String[1];
                        subIDArray[0] = zconn.getUserProfile().getSubId();
                        
                        zconn.startConnInitializeTargets(subIDArray, zconn.getUserProfile().getCompId(),false);
                        
                        Log.info(CLASS_NAME, "connect", "TradeServer Connection process finished.");
                    } catch (Throwable e) {
                        // Reports the root cause by following the cause chain to its end and
                        // showing that message, trimmed. A null message becomes a default text,
                        // and a message that trims to empty is shown without the log hint. Any
                        // failure here sets status -1.
                        Throwable t = e;
                        Log.alert(CLASS_NAME, "run", t);
                        while (t.getCause() != null) {
                            t = t.getCause();
                        }
                        String msg = t.getMessage();
                        if (msg != null) {
                            msg = msg.trim();
                        } else {
                            msg = "Unable to initialize Aldavio.";
                        }
                        if (msg.length() > 0) {
                            msg += "\nSee log for details.";
                        }
                        final String MSG = msg;

                        displayError(MSG, "Startup Error");
                        setStatus(-1);
                    }
                    // The deployment and column-loading steps below still run after a connection
                    // failure; only the block guarded by the next status check is skipped.
                    if(FACELESS_MODE.equals(mode)){
                    	//start deployment
                    	try {
                    	    ClientSideDeploymentManager.start();
                    	    Log.info(getClass().getSimpleName(),"isValidLogin","Deployment started succesfully");
                    	    Log.info(getClass().getSimpleName(),"isValidLogin","Performing Deployment Synchronization ...");
                    	    ClientSideDeploymentManager.getInstance().deploy();
    			} catch (Exception e) {
    			    Log.error(getClass().getSimpleName(), "isValidLogin", "Error in starting the Deployment", e);
    			}
                    }
                    ImmutableColumnsManager.getInstance().loadImmutableCustomColumns();
                    ColumnFilterManagerSource.getColumnFilterManager().loadColumnAndFiltersOnStartup();
                    CriticalAlertManagerSource.getManager();// get critical alert manager instance at startup
                    // Runs only if the license and connection steps left the status null. The
                    // basket listeners are wired before the baskets are requested, and a
                    // Cache.init failure is only logged.
                    if (getStatus() == null) {
                        createEventListeners();
                        PTSManager.loadAlgorithms();
                        try {
                                Cache.init();
                            } catch (Throwable t) {
                                Log.logException(5, t);
                            }
                            // Load U.I. Baskets
                            loadBaskets(zconn);
                            // A notifier failure sets status -1. The FIX connection and service
                            // registry are still started after it, but the following check then
                            // skips the hook, console and telnet.
                            startMessageNotifier();
                            zconn.connectToFix();
                            //start rmi service
                            if(STRATEGY_SERVER_MODE.equals(mode)){
                            	strategyServerServiceRegistry.start();
                            } else {
                            	facelessClientServiceRegistry.start();
                            }
                            
                    // The hook is installed only after a fully successful startup, so shutdown
                    // runs at JVM exit only in that case.
                    if (getStatus() == null ) {
                     // add shutdown hook for faceless
                         addShutdownHook();
                         // The console loop blocks here until end of input or the exit command.
                         // Telnet starts afterwards only if the loop ended without a status, for
                         // example at end of input.
                         if (lConsoleFlag) {
                        waitForInput();
                        }
                        if (lTelnetFlag && getStatus() == null) {
                            lTelnetNode = new FacelessTelnetStarter(userName,password);
                        }
                    }
                }
            }
        } else {
            lTelnetNode = new TelnetStopper(userName,password);
        }
        // After a telnet node runs, status 0 is set on the console or start paths, so the
        // constructor exits. On the stopper path no status is set, and the constructor returns
        // normally.
        if (lTelnetNode != null) {
            lTelnetNode.process();
            if (lConsoleFlag || lStartFlag){
                setStatus(0);
            }
        }
        return true;
    }
    
    /**
     * Prints the connection version and the remote table's destinations and comp ids; it relies on
     * zconn, so it works only after startup.
     */
    void info(String s) {
        spewln("Version=" + zconn.getVersion());
        spewln("Destinations="+Arrays.asList(zconn.getRemoteTable().getAllDestinations()));
        spewln("CompIds="+Arrays.asList(zconn.getRemoteTable().getAllCompIds()));
    }
    /**
     * Runs the interactive command menu on the shared console reader. Each line is trimmed and
     * split on single spaces; the first token picks the command, and the full token list, command
     * included, is passed to it. For example, 'stop algo1' calls STOP with [stop, algo1], while an
     * empty line yields the token '' and reprints the help menu.
     */
    private void waitForInput() {
        String lFunctionName = "waitForInput";
        String lFunctionSignature = lFunctionName + "()";
        FacelessClientStarter fStarter = new FacelessClientStarter();
        List<FacelessClientCommand> commands = fStarter.getCommands();
        // Built on the first call only. The command names are distinct, so each constant in the
        // starter list gets its own entry.
        if(facelessClientCommands == null){
        	facelessClientCommands = new HashMap<String, FacelessClientCommand>();
        	for(int i =0 ; i< commands.size();i++ ){
        		facelessClientCommands.put(commands.get(i).commandName(), commands.get(i));
        	}
        }
        if(Log.isLogDebugNot()){
        	Log.debug(CLASS_NAME, lFunctionSignature, ">");
        }
        try{
        FacelessClientCommand ret = null;
        spewln(facelessClientCommands.get(FacelessClientCommand.HELP.commandName()).process(new ArrayList<String>(), fStarter));
        String command = "";
        // Ends when readLine returns null at end of input or when a command such as exit sets the
        // status.
        while(command != null && getStatus() == null){
            try {
            		if((command = br.readLine())!=null)
            		{
            			 String[] lStrings = command.trim().split(" ");
        			// Names are matched case-sensitively, so 'HELP' is treated as unknown and
        			// triggers the menu.
        			if ((ret = facelessClientCommands.get(lStrings[0])) == null) {
        				String error = "Invalid Command. Please see following menu.";
        				Log.debug(CLASS_NAME, "getTelnetCommand(pString)", "response to console: " + error);
        				spewln(facelessClientCommands.get(FacelessClientCommand.HELP.commandName())
        						.process(new ArrayList<String>(), fStarter));
        				continue;
        			}
        			// A command that throws an Exception has its message printed and logged, and
        			// the loop goes on; only a Throwable that is not an Exception leaves the loop,
        			// and the outer catch logs it as a warning.
        			String result = ret.process(Arrays.asList(lStrings), fStarter);
        			spewln(result);
            		}
                } catch (Exception e) {
                    spewln(e.getMessage());
                    Log.error(CLASS_NAME, lFunctionSignature, "Failed while process " + command, e);
                } 
        }
        } catch(Throwable e){
        	Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
        } finally{
        	if(Log.isLogDebugNot()){
        		Log.debug(CLASS_NAME, lFunctionSignature, "<");
        	}
        }
    }
   
    /**
     * Requests the collections through the client-side connection with a default listener.
     * Failures are logged and shown but set no status, so startup continues.
     */
    private void loadBaskets(ZConnection zconn) {
        try {
        	zconn.getClientSideConnection().getCollections(new DefaultCollectionsLoadListener());
        } catch (Throwable t) {
            Log.critical(CLASS_NAME, "loadBaskets", t);
            displayError("Problem loading baskets. See log.", "Start up");
        }
    }

    /**
     * A notifier start failure shuts down the algorithm logger and logging and sets status -1.
     */
    private void startMessageNotifier() {
        try {
            zconn.getNotifier().start();
        } catch (Exception e) {
            Log.critical(CLASS_NAME, "startMessageNotifier", e);
            displayError("Notifier failed to start. Shutting down.", "Start up");
            AlgorithmLogger.getInstance().shutdown();
            Log.shutdown();
            setStatus(-1);
        }
    }

    /**
     * Two mediators are registered on the basket store under keys '2' and '1', and each gets the
     * same shared position collection added as its listener.
     */
    private void createEventListeners() {
        BasketEventMediator indexBasketMediator = new BasketEventMediator();
        BasketEventMediator tradeableBasketMediator = new BasketEventMediator();
        ZConnection.getBasketStore().addBasketListener("2", indexBasketMediator);
        ZConnection.getBasketStore().addBasketListener("1", tradeableBasketMediator);
        PositionCollection posCollec = ZConnection.getPositionCollection();
        indexBasketMediator.addBasketListener(posCollec);
        tradeableBasketMediator.addBasketListener(posCollec);
    }

    /**
     * Called from the shutdown hook thread. The steps run in order: each top-level algorithm is
     * stopped, then the quote adapter and the mode's service registry; in faceless mode deployment
     * is uploaded and stopped. Then the client connection is disconnected, JMS is disposed,
     * outstanding data is saved, the FIX connection is shut down and the shutdown service is
     * unexported. The console streams are closed in the finally block even if a step throws.
     */
    private void shutdown(){
        String lMethodSignature = "shutdown()";
        Log.notice(CLASS_NAME, "shutdown", "Terminating.");
        try{
        Log.notice(CLASS_NAME, lMethodSignature, "Stopping running algorithms ...");
        // A failure stopping one algorithm is logged and the loop moves on to the next. Names are
        // converted with Objects.toString, which gives null for a null entry.
        for(Object lAlgorithmNameObject:AlgorithmManager.getTopLevelAlgorithms()){
            try{
               Log.notice(CLASS_NAME, lMethodSignature, "calling {0} onStopEvent()",new Object[]{
                       lAlgorithmNameObject});
                AlgorithmManager.stopAlgorithm(Objects.toString(lAlgorithmNameObject,null),0,0);
            }catch(Exception e){
                Log.error(CLASS_NAME, lMethodSignature, e);
            }
        }
            try {
                QuoteManager.getInstance().getQuoteAdapter().stop();
            } catch (Exception e) {
                Log.error(CLASS_NAME, "shutdown", e);
            }
            //stop rmi service
            if(STRATEGY_SERVER_MODE.equals(mode)){
            	strategyServerServiceRegistry.stop();
            } else {
            	facelessClientServiceRegistry.stop();
            }
            if(FACELESS_MODE.equals(mode)){
	           	try {
    	       	     ClientSideDeploymentManager.getInstance().upload();
        	     ClientSideDeploymentManager.stop();
	        } catch (Exception e) {
    		    Log.error(CLASS_NAME,"shutdown",e );
        	}
            }
               try{
            	   zconn.getClientSideConnection().disconnect();
               } catch(Throwable t){
                   Log.error(CLASS_NAME, "shutdown", t);
               }
            JMSSource.getInstance().dispose();
            // Pending transactions are saved and logging is shut down before the FIX connection is
            // closed.
            saveAllOutstanding();
            if (zconn != null){
                IFixConnection fixConnection = zconn.getFixConnection();
                if (fixConnection != null) {
                    fixConnection.shutdown();
                }
            }
            //unexportShutDown
            StrategyServerShutDownService.getInstance().unexportShutDownProcess();
        } finally{
        	// The streams are closed last, after saveAllOutstanding has printed its final lines.
        	IOUtils.closeQuietly(br);
        	IOUtils.closeQuietly(out);
        	IOUtils.closeQuietly(reader);
        	IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Prints the shutdown notice, shuts down the transaction manager, then the algorithm logger
     * and logging, and prints 'bye'. The console still works here because shutdown closes the
     * streams only afterwards.
     */
    private void saveAllOutstanding(){
        spewln("Shutting down. Please wait....");
        Log.notice(CLASS_NAME, "saveAllOutstanding",
                "Saving all messages in the cache to the database.");
        try {
            // Errors from the transaction shutdown are logged and not rethrown so the logger
            // shutdown below still runs.
            TransactionManager.getInstance().shutdown();
        } catch (Throwable e) {
            Log.error(CLASS_NAME, "saveAllOutstanding", e);
        }
        AlgorithmLogger.getInstance().shutdown();
        Log.shutdown();
        spewln("bye");
    }

    /**
     * Helper run on its own thread while the password is typed. It writes a backspace and a space
     * to standard output in a loop until setFinished is called, and it writes directly to
     * System.out, not through the buffered console writer.
     */
    private class Buzz implements Runnable
    {
        // volatile so the spinning thread sees the update from setFinished()
        volatile boolean finished = false;
        public void run()
        {
            while (!finished)
            {
                System.out.print("\b ");
            }
        }
        /**
         * Called from the login thread after the password line is read; the loop stops at its next
         * check.
         */
        public void setFinished()
        {
            finished = true;
        }
    }

    /**
     * Validates license for the specified user profile, after a successful login.
     * If license is valid, returns without error. If not valid, the error
     * is printed to the console, and the exit status is set to 1.
     * @param pUserProfile
     */
    private void validateLicense(UserProfile pUserProfile) {
        // The stored key bytes are decoded as UTF-8 text and passed to the license manager, which
        // checks them against this host's addresses and name.
        try {
            String licenseBase64 = new String(pUserProfile.getLicenseKey(), "UTF-8");
            
            LicenseManager licenseMgr = new LicenseManager();
            licenseMgr.init(licenseBase64);           
            licenseMgr.checkValid(getLocalIpSet(), getLocalHostName());
            int days = licenseMgr.daysRemaining();
            // For example, 3 days remaining prints 'License Warning: license expires in 3
            // day(s).'; a near expiry only warns and does not stop startup.
            if (days <= LICENSE_WARNING_DAYS) {
                System.out.println("License Warning: license expires in "+days+" day(s).");
            }
        } catch (Exception e) {
            Log.error(getClass().getName(), "validateLicense", e);
            System.out.println("License Error: "+e.getMessage());
            // Make sure the app terminates
            setStatus(1);
        }
    }
    
    /**
     * Resolves every address registered for the local host's name and returns them as a raw set of
     * InetAddress values. A lookup failure throws, and the caller handles it as a license error.
     */
    private Set getLocalIpSet() throws UnknownHostException {
        InetAddress localHost = InetAddress.getLocalHost();
        String localHostName = localHost.getHostName();
        InetAddress[] localInets = InetAddress.getAllByName(localHostName);
        HashSet localInetSet = new HashSet(Arrays.asList(localInets));
        return localInetSet;
    }
    
    private String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
    /**
     * Starts logging in the client log directory and writes the plugin version stamp, or a fixed
     * notice when the stamp is blank. It also logs the heap limit and log level, initializes the
     * connection, then registers a health listener.
     */
    private void initializeApp(){
        Log.init(PropertyFile.getInstance().getClientLogDir());
        Log.setStatusGatherer(true);
        // print client version stamp in log file
        String pluginVersionInfo = PluginVersionLoggerService.getVersionStamp(false);
        if(!(StringUtils.isBlank(pluginVersionInfo))){
            Log.notice(CLASS_NAME,"initializeApp",pluginVersionInfo);
        }else{
            pluginVersionInfo = "Plugin version information not available.";
            Log.notice(CLASS_NAME,"initializeApp",pluginVersionInfo);
        }
        
        // Max heap in MiB, rounded: 2147483648 bytes / 1048576 gives 2048, logged as '2048m'.
        Log.info(getClass().getName(), "initializeApp", "MAXMEMORY is: "
                + Math.round(Runtime.getRuntime().maxMemory() / 1048576.0) + "m");
        Log.info(getClass().getName(), "initializeApp",
                "Log level is: " + Log.getLogLevel().getName());

        // Initialize the client connection
        zconn.initialize();

      //Register system health status listener 
        SystemEventManager.getInstance().registerSystemHealthStatusListener(new SystemHealthStatusListener() {
                        // Logs each message of a health update whose type is not 0; messages of
                        // type 0 are skipped.
                        public void statusUpdate(int pStatusType,Map pMessages){
                        	Iterator iterator = pMessages.values().iterator();
			                    while(iterator.hasNext()){
                        	SystemHealthStatusMessage lMessage =(SystemHealthStatusMessage)iterator.next();
                	           if(lMessage.getMessageType()!=0){
                        		Log.notice(this.getClass().getName(), "statusUpdate",lMessage.getMessage());
                            	}
				                    }
                		}
                });
    }
    
    /**
     * Registers shutdown on a JVM hook thread and records that, so the constructor leaves the
     * console streams open for it.
     */
    private void addShutdownHook() {
    	Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
            	FacelessClient.this.shutdown(); 	
            }
        }));
    	isShutdownHookAdded = true;
    }
    
    /**
     * Removes any installed security manager and registers the BouncyCastle provider before
     * creating the client, which runs all of startup from its constructor.
     */
    public static void main(String[] pArgs){
        System.setSecurityManager(null);
        // register the BouncyCastle security provider
        Security.addProvider(new BouncyCastleProvider());
        new FacelessClient(pArgs);
    }

	  /**
	   * Console commands. Each constant carries its name, an argument hint and a description for
	   * the menu, and implements process with the full token list (command name first) plus the
	   * starter, for commands that act on the client.
	   */
	  public enum FacelessClientCommand
	  {
	    HELP       ("help",    "", "print help information") {
	      @Override
	      public String process(List<String> pListString,FacelessClientStarter fStarter) throws Exception{
	          String functionSignature = "process(List<String>,fStarter)";
	        Log.debug("FacelessClient." + commandName(),functionSignature, "[pListString] = {0}",new Object[]{Arrays.asList(pListString)});
	        // Runtime exceptions and errors are logged as warnings and checked exceptions only at
	        // debug level; each is rethrown to the console loop.
	        try{
	        String result = displayMenu(fStarter.getCommands());
	        return result;
	        }catch(RuntimeException e){
	        	Log.warning("FacelessClient." + commandName(),functionSignature, "got {0}! {1}",new Object[] {e.getClass(), e.getMessage()});
	        	throw e;
	        }catch(Error e){
	        	Log.warning("FacelessClient." + commandName(),functionSignature, "got {0}! {1}",new Object[] {e.getClass(), e.getMessage()});	
	        	throw e;
	        }
	        catch(Exception e){
	        	Log.debug("FacelessClient." + commandName(),functionSignature, "got {0}! {1}",new Object[] {e.getClass(), e.getMessage()});
	        	throw e;
	        }
	      }
	    },
	    EXIT       ("exit",    "", "exit"){
	          @Override
	          public  String process(List<String> pListString, FacelessClientStarter fStarter)throws Exception {
	            String result="";
	            String functionSignature = "process(List<String>, fStarter)";
	            Log.debug("FacelessClient." + commandName(),functionSignature, "[pListString] ={0} ",new Object[]{Arrays.asList(pListString)});
	            // Only a bare 'exit' sets status 0 through the starter; 'exit now' returns the
	            // error text, and the client keeps running.
	            if (pListString.size() == 1)
	            {
	              fStarter.exit();
	            }
	            else
	            {
	              result = ERROR_MESSAGE;
	            }
	            return result;
	            
	          }
	        },
	        
	    /**
	     * This and the other algorithm and info commands pass the token list unchanged to
	     * CommandProcessor and return its text for printing.
	     */
	    LS         ("ls",      "", "list running top level algorithms"){
		        @Override
		        public  String process(List<String> pListString,FacelessClientStarter fStarter)
		        {
		         return CommandProcessor.listAlgorithms(pListString);
		        }
	        },
	        
	   STOP      ("stop",    "<instance_name>", "stop named instance of top level algorithm") {
		   
		        @Override
	            public String process (List<String> pListString,FacelessClientStarter fStarter)
		        {
		        	
		        	return CommandProcessor.stop(pListString);
		        	
		        }
	        },
	    
	    /**
	     * Typed as 'stall'; the command name differs from the constant name.
	     */
	    STOPALL   ("stall",    "", "stop all running top level algorithms") {
		        @Override
	            public String process (List<String> pListString,FacelessClientStarter fStarter)
		        {
		        	
		        	return CommandProcessor.stall(pListString);
		        	
		        }
	       
	        },
	        
	   START       ("start",    "<name>", "start named top level algorithm") {
		   
		        @Override
	            public String process (List<String> pListString,FacelessClientStarter fStarter)
		        {
		        	
		        	return CommandProcessor.start(pListString);
		        	
		        }
	        },
	        
	   COMPILE       ("compile", "<name>[,name...]", "compile named top level algorithm(s)(name can optionally include the absolute path of the file).") {
		   
		        @Override
	            public String process (List<String> pListString,FacelessClientStarter fStarter)
		        {
		        	
		        	return CommandProcessor.compile(pListString);
		        	
		        }
	        },
	        
	   COMPILEALL     ("compileall", "", "compile all algorithm(s) from toplevel algorithms folder") {
		        @Override
	            public String process (List<String> pListString,FacelessClientStarter fStarter)
		        {
		        	
		        	return CommandProcessor.compileAll(pListString);
		        	
		        }
	        },
	        
		INFO       ("info",    "", "information and version") {
		        @Override
		        public  String process(List<String> pListString,FacelessClientStarter fStarter)
		        {
		         return CommandProcessor.info(pListString);
		        }
		        
		        
	        },
	        
	BASKETSLIST       ("baskets",    "", "list baskets") {
		        @Override
		        public  String process(List<String> pListString,FacelessClientStarter fStarter)
		        {
		         return CommandProcessor.listBaskets(pListString);
		        }
	        },
	 
	GETLOGLEVEL       ("gloglevel",    "", "returns current loglevel") {
		        @Override
		        public  String process(List<String> pListString,FacelessClientStarter fStarter)
		        {
		         return CommandProcessor.getloglevel(pListString);
		        }
	        },
	
	SETLOGLEVEL       ("sloglevel",    "<value>", "sets to specified loglevel. type 'sloglevel ?' for options.") {
		        @Override
		        public  String process(List<String> pListString,FacelessClientStarter fStarter)
		        {
		         return CommandProcessor.setloglevel(pListString);
		        }
	        };
	        
	    

	    private final String commandName;
	    private final String extention;
	    private final String description;
	    private static final String ERROR_MESSAGE = "Invalid Command. type help for help.";

	    /**
	     * Delegates with an empty argument hint and description.
	     */
	    FacelessClientCommand(String commnadName)
	    {
	      this(commnadName, "", "");
	    }

	    FacelessClientCommand(String commandName, String extention, String description)
	    {
	      this.commandName = commandName;
	      this.extention = extention;
	      this.description = description;
	    }

	    abstract String process(List<String> p0,FacelessClientStarter fStarter) throws Exception;
	    
	    public String commandName()
	    {
	      return this.commandName;
	    }

	    public String extention()
	    {
	      return this.extention;
	    }

	    public String description()
	    {
	      return this.description;
	    }

	    /**
	     * Works in two passes. The first finds the widest 'name extension' width (name length plus
	     * one plus extension length), and the second pads each entry to that width. Entries appear
	     * in list order.
	     */
	    private static String displayMenu(List<FacelessClientCommand> commands)
	    {
	      int lMaxLength = 0;

	      for (int i = 0; i < commands.size(); i++)
	      {
	        int lLength = ((FacelessClientCommand)commands.get(i)).commandName().length() + 1 + 
	          ((FacelessClientCommand)commands.get(i)).extention().length();

	        if (lLength > lMaxLength)
	        {
	          lMaxLength = lLength;
	        }
	      }

	      String result = "Supported commands are :\n";

	      for (int i = 0; i < commands.size(); i++)
	      {
	        // Each entry is padded to the widest name, space and extension. In the list below
	        // that is 24 ("compile <name>[,name...]"), so "help " is padded to 24
	        // characters before " - ".
	        result +=  StringUtils.rightPad(((FacelessClientCommand)commands.get(i)).commandName() + ' ' + 
	          ((FacelessClientCommand)commands.get(i)).extention(), lMaxLength) + " - " + 
	          ((FacelessClientCommand)commands.get(i)).description();
	        result +=  "\n";
	      }

	      return result;
	    }
	  }
	  
	  /**
	   * Non-static inner class, so exit can set the status of the enclosing client. Each instance
	   * builds its own command list, in menu order.
	   */
	  public  class FacelessClientStarter
	  {
		   
	    private List<FacelessClientCommand> facelessCommands = new Vector();

	    public FacelessClientStarter()
	    {
	      addCommands();
	    }

	    /**
	     * The order added here is the order help shows.
	     */
	    private void addCommands()
	    {
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.HELP);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.EXIT);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.INFO);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.LS);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.BASKETSLIST);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.COMPILE);
	      this.facelessCommands.add(FacelessClientCommand.COMPILEALL);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.START);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.STOP);
	      this.facelessCommands.add(FacelessClient.FacelessClientCommand.STOPALL);
	      this.facelessCommands.add(FacelessClientCommand.GETLOGLEVEL);
          this.facelessCommands.add(FacelessClientCommand.SETLOGLEVEL);
	    }

	    /**
	     * Returns the internal list itself, not a copy.
	     */
	    public List<FacelessClientCommand> getCommands()
	    {
	      return this.facelessCommands;
	    }

	    /**
	     * Sets status 0, which ends the console loop after the current command and then makes the
	     * constructor exit.
	     */
	    public void exit()
	    {
	    	FacelessClient.this.setStatus(Integer.valueOf(0));
	    }
	 }
	
    public String getCommand(){
        return fCommand;
    }

    public void setCommand(String pString){
        fCommand = pString;
    }

    public Integer getStatus(){
        return fStatus;
    }

    public void setStatus(Integer pInteger){
        fStatus = pInteger;
    }

    /**
     * Includes the command and status alongside the default object string.
     */
    public String toString(){
        return 
            new ToStringBuilder(this)
                    .appendSuper(super.toString()).append(
                                    "command",
                                    fCommand).append(
                                                    "status",
                                                    fStatus).toString();
    }
}
