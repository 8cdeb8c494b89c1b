/*
 * Boots the basket server as a process-wide singleton. `main` calls `getInstance`, which runs
 * `init`: log in against the database using system properties, load the user's properties,
 * validate the license, then bring up `ZConnection`, the managers, services and the application in
 * a fixed order. In non-HA mode `initApplicaion` starts the application as primary right away. In
 * HA mode it only creates an `HAStateController`, whose `stateChanged` callbacks then start this
 * node as primary or secondary on new threads, or promote a running secondary. The secondary's
 * connect loop and a promotion hand off through `secondaryState` under `SECONDARY_STATE_MONITOR`,
 * and server status pairs are deduplicated, cached and sent to clients only while this node is
 * primary. Most failures during startup end the process through `System.exit`.
 */
package com.brirador.basketserver;

import com.brirador.base.BasketEventMediator;
import com.brirador.main.AlgorithmManager;
import com.brirador.main.GlobalSingletonAlgorithmFactory;
import com.brirador.main.PTSManager;
import com.brirador.main.telnet.ServerTelnetStarter;
import com.brirador.main.telnet.TelnetNode;
import com.brirador.neuron.client.StatusInfo;
import com.brirador.neuron.client.ThreadFactory;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.IFixConnectionStatus;
import com.brirador.server.ITradeMonitor;
import com.brirador.server.RepeatingGroupManager;
import com.brirador.server.SystemHealthMonitor;
import com.brirador.server.SystemHealthStatusListener;
import com.brirador.server.TradeMonitorFactory;
import com.brirador.server.TradeMonitorHeartbeatListener;
import com.brirador.server.TradeMonitorHeartbeatMonitor;
import com.brirador.utils.DBEngineEvent;
import com.brirador.utils.DBEngineListener;
import com.brirador.utils.DynamicCompiler;
import com.brirador.utils.FixEngineStateInfo;
import com.brirador.utils.IDataSource;
import com.brirador.utils.Log;
import com.brirador.utils.PositionCollection;
import com.brirador.utils.ServerSideDestinationEventHandler;
import com.brirador.utils.Sleeper;
import com.brirador.utils.Util;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.InvalidUserException;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.ClorderID;
import com.brirador.zclasses.DBTradingFactory;
import com.brirador.zclasses.UserProfile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.columnsfilters.ColumnFilterManagerSource;
import com.aldavio.criticalalert.CriticalAlertManagerSource;
import com.aldavio.deployment.sync.ServerSideDeploymentManager;
import com.aldavio.exception.InvalidUserError;
import com.aldavio.password.PasswordManagerFactory;
import com.aldavio.plugin.PluginManager;
import com.aldavio.propertyfile.PropertyFileManagerSource;
import com.aldavio.security.LicenseManager;
import com.aldavio.security.LicenseUtil;
import com.aldavio.services.server.ServerServiceRegistry;
import com.aldavio.tools.support.NetworkTester;
import com.aldavio.userfile.UserFileManagerSource;
import com.aldavio.utils.SharedObjectCollectionSource;
import com.aldavio.utils.customcolumn.ImmutableColumnsManager;
import com.aldavio.utils.db.connection.ServerDBConnectionSource;
import com.aldavio.utils.messages.MessageCacheManager;
import com.aldavio.utils.rmi.RMIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 *         The ServerStartupProcess is responsible for fully initializing the
 *         server. The order that dependencies of
 *         various classes are initialized is crucial. It acts as a central
 *         configuration of the application.
 */
public class ServerStartupProcess implements HAStateControllerListener
{
  /**
   * `validateLicense` logs a warning when the days remaining are at most this value. For example,
   * 8 days left gives a warning and 9 days gives none.
   */
  private final static int LICENSE_WARNING_DAYS = 8;
  /**
   * Assigned once by `getInstance`. The trade monitor heartbeat listener also reads it directly to
   * call `switchToNewFlatFile`.
   */
  private static volatile ServerStartupProcess singleton;
  /**
   * Holds the last trade-monitor status message that the heartbeat listener sent to clients; it
   * stays null until the first such send succeeds. `getTradeMonitorStatus` returns it.
   */
  private static volatile TradeMonitorStatusMessage lastTMStatus;
  /**
   * Replaced with a new instance on every call to `initStartApplication`, after the targets are
   * initialized.
   */
  private ShutdownProcess shutdownProcess;
  /**
   * Created only in HA mode by `initApplicaion`, which passes this object as the listener, so
   * `stateChanged` and `handleNotice` receive its callbacks.
   */
  private HAStateController haStateController;
  /**
   * Tracks the secondary startup so a promotion can stop it. `secondaryState` stays `STARTING`
   * until `initStartApplication(false)` finishes (`STARTED`). A promotion requests `INTERRUPTING`,
   * and the `connectToPrimary` loop turns that into `INTERRUPTED`.
   */
  private enum SecondaryState
  {
    STARTING,
    STARTED,
    INTERRUPTING,
    INTERRUPTED
  };
  /**
   * This node's role as tracked by `stateChanged`; it starts as `UNKNOWN`. It is volatile because
   * the HA callback and the startup threads write it, while `postServerStatus` and the RMI fix
   * status handler read it.
   */
  private volatile HAState haState = HAState.UNKNOWN;
  /**
   * The secondary's connection to the primary. `connectToPrimary` creates it lazily, and
   * `_promoteToPrimary` disconnects it.
   */
  protected ClientSideRMIJMSDriver clientSideRMIJMSDriver;
  /**
   * Guards `secondaryState` and serves as the wait/notify object between `connectToPrimary` and
   * the promotion thread.
   */
  private final Object SECONDARY_STATE_MONITOR = new Object();
  private SecondaryState secondaryState = SecondaryState.STARTING;
  /**
   * Holds the last event built by `postServerStatus`; `postCachedServerStatus` sends it again.
   */
  private ServerStatusEvent cachedServerStatusEvent;
  private HAState cachedOtherNodeState = HAState.UNKNOWN; // Dummy state to ensure first notification ships out
  /**
   * Guards `cachedOtherNodeState` and `readyToPublishStatusEvents`, so `stateChanged` cannot
   * publish in the middle of a startup or promotion step that switches the flag.
   */
  private Object STATUS_EVENT_MONITOR = new Object();
  private boolean readyToPublishStatusEvents = false; // Flag set "true" once a "good" status event can be published
  /**
   * Stores the last state pair actually posted; `postServerStatus` returns early when both values
   * match. Both start null, so the first call always posts.
   */
  private HAState postedThisNodeState = null;
  private HAState postedOtherNodeState = null;
  /**
   * Serializes `postServerStatus`, so the dedup check, the cached event and the send stay
   * consistent across threads.
   */
  private Object POST_SERVER_STATUS_MONITOR = new Object();

  /**
   * Creates a new ServerStartupProcess. The init() method, which determines whether the server will start up
   * as the primary or secondary depending on the config, is called by getInstance().
   */
  protected ServerStartupProcess()
  {
  }

  /**
   * @return {@link ServerStartupProcess} the singleton instance
   */
  public static synchronized ServerStartupProcess getInstance()
  {
    // The method is synchronized, so `init` runs only once and other threads wait until it
    // finishes. The field is assigned before `init`, so a reentrant call on the same thread gets
    // the instance before its initialization is complete.
    if (singleton == null)
    {
      singleton = new ServerStartupProcess();
      // Runs the whole login and startup on the calling thread. In non-HA mode the application is
      // fully started when `init` returns.
      singleton.init();
    }
    return singleton;
  }

  /**
   * The order matters. `attemptLogin` fills `PropertyFile` from the user's properties before
   * `Log.init` reads the log directory from it, and `ZConnection` receives the profile only after
   * login. Any exception here is logged and exits with status 1.
   */
  protected void init()
  {

    // Sets the process code first, before any other subsystem is touched.
    AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);
    UserProfile up = null;

    //
    // The following properties must be set to pick up any changes in DNS
    // bindings that may occur during runtime. Standard values are 30 for
    // the TTL, and 10 for negative caching. These need to be set for sun
    // runtime but also for IBM runtime.
    //
    // Note: if negative caching is enabled then you must reboot the
    // machine if during runtime its address becomes bound to
    // the required domain name.
    //
    System.setProperty("networkaddress.cache.ttl", "1");
    System.setProperty("networkaddress.cache.negative.ttl", "10");
    Security.setProperty("networkaddress.cache.ttl", "1");
    Security.setProperty("networkaddress.cache.negative.ttl", "10");

    try
    {
      // Returns a non-null profile or throws. Inside it, the license check may already have ended
      // the process.
      up = attemptLogin();

      PropertyFile propertyFile = PropertyFile.getInstance();
      propertyFile.setIsServer(true);
      Log.init(propertyFile.getBasketServerLogDir());
      // Converts the maximum heap from bytes to megabytes and rounds it. For example, 2147483648
      // bytes is logged as 2048m.
      Log.notice(getClass().getName(), "init", "MAXMEMORY is: " + Math.round(Runtime.getRuntime().maxMemory() / 1048576d) + "m");

      //-- SSL_RMI
      if (propertyFile.isRmiSsl())
      {
        // The RMI SSL keystore is configured before `ZConnection` and the services below are
        // started.
        RMIUtil.setRmiSslEnabled(true);
        RMIUtil.setSslKeystore(propertyFile.getSSLKeyStoreFile(), propertyFile.getSSLKeyStorePassword());
      }

      // Initialization, properties and user profile are applied in that order. The profile is the
      // one returned by `attemptLogin`.
      ZConnection zconn = ZConnection.getInstance();
      //-- attempt to make the server singleton
      zconn.initialize();
      zconn.setProperties();
      zconn.initUserProfile(up);
      
      // The return values of these manager getters are discarded; the calls are made for their
      // effect at this point in the startup order.
      ServerDBConnectionSource.start();
      PasswordManagerFactory.getManager();
      RepeatingGroupManager.getInstance();
      CriticalAlertManagerSource.getManager();
      PropertyFileManagerSource.getManager();
      UserFileManagerSource.getManager();

      //-- finally get zconn to do its thing

      startWithoutLoginDialog();
      // Runs after `startWithoutLoginDialog`, so in non-HA mode the application is already started
      // when the service registry starts.
      startService();
      
      
      
      // The marker file under the conf directory is written only when it is missing.
      if (!basketServerTextFileExists(propertyFile.getRootDir()))
      {
        createBasketServerTextFile(propertyFile.getRootDir());
      }

      // Both calls query `ClorderID` once each, with keys 1 and 2, and only log the results.
      Log.notice("ServerStartupProcess", "init", "UniqueID for Order initialized to " + ClorderID.getInstance().getUniqueValue((short) 1));
      Log.notice("ServerStartupProcess", "init", "UniqueID for Other initialized to " + ClorderID.getInstance().getUniqueValue((short) 2));

    }
    catch (Exception e)
    {
      // Any failure during `init`, including login, is fatal with exit status 1.
      Log.logException(5, e);
      System.exit(1);
    }
  }

  protected void startService()
  {
    ServerServiceRegistry.getInstance().start();
  }

  /**
   * Writes a three-line marker file. Any error, such as a missing conf directory, is swallowed
   * without logging.
   */
  private void createBasketServerTextFile(String rootDir)
  {
    try
    {
      PrintWriter writer = new PrintWriter(new File(rootDir + File.separator + "conf" + File.separator + "basketserver.txt"));
      writer.println("This file is generated by the Basket Server during user authentication.");
      writer.println("Do not erase this file from the Basket Server directory.");
      writer.println("If this file is in the Aldavio Client directory, erase it.................");
      writer.close();
    }
    catch (Throwable e)
    {
      //-- DO NOT PRINT TROUBLE MESSAGES
    }
  }

  /**
   * Checks the same path that `createBasketServerTextFile` writes.
   */
  private boolean basketServerTextFileExists(String rootDir)
  {
    return new File(rootDir + File.separator + "conf" + File.separator + "basketserver.txt").exists();
  }

  /**
   * Opens a login session from the `DB_*` system properties, logs in, and then opens the user
   * session with the profile's own DB password. It then loads the properties, calls the
   * `updateProperties` hook and validates the license. A null profile becomes an
   * `InvalidUserException`.
   */
  private UserProfile attemptLogin() throws Exception
  {
    SessionFactory.initLoginSession(System.getProperty("DB_Driver"),
                                    System.getProperty("DB_URL"),
                                    System.getProperty("DB_LoginUser"),
                                    System.getProperty("DB_LoginPassword"));
    UserProfile up = acquireUserProfile();

    if (up == null)
    {
      throw new InvalidUserException(InvalidUserError.invalid_user_or_password_error);
    }

    Log.notice(getClass().getName(), "attemptLogin", up.toString());

    prepareUserSession(up);

    //-- finally propagate all of the properties
    Properties userProps = up.getUserProperties();
    // `PropertyFile` is loaded before `updateProperties`, so subclasses see the loaded values.
    PropertyFile.getInstance().init(userProps);
    updateProperties();

    //-- validate the license
    validateLicense(up);

    return up;
  }

  /**
   * Hook for subclasses to update server properties after they have been loaded.
   */
  protected void updateProperties()
  {
  }

  /**
   * Hashes the concatenation of user and password. Because Java string concatenation turns null
   * into "null", an unset `BS_Password` hashes as the user name followed by "null".
   */
  private static UserProfile acquireUserProfile() throws Exception
  {
    String bsUser = System.getProperty("BS_User");
    String password = AldavioPasswordService.hashAndHex(bsUser + System.getProperty("BS_Password"));

    UserProfile up = UserProfile.login(bsUser, password);

    return up;
  }

  /**
   * Prepare user session
   *
   * @param up
   * @throws Exception
   */
  private static void prepareUserSession(UserProfile up) throws Exception
  {
    // The profile's DB password is also published as the `DB_Password` system property. The user
    // session uses the `DB_User` name with this password.
    String dbPassword = up.getDbPassword();
    System.setProperty("DB_Password", dbPassword);
    SessionFactory.initUserSession(System.getProperty("DB_Driver"),
                                   System.getProperty("DB_URL"),
                                   System.getProperty("DB_User"),
                                   dbPassword);
    IDataSource userSession = SessionFactory.getUserSession();
    try
    {
      userSession.prepareUserProfile(up);
    }
    catch (InvalidUserException iue)
    {
      // log the failure and continue. The user profile
      // will remain un-prepared.
      Log.logException(5, iue);
    }
  }

  /**
   * A missing or empty key, an invalid license or any exception ends the process with status 1.
   * The key bytes are decoded as UTF-8 text and passed to `LicenseManager.initSingleton` before
   * the validity check.
   */
  private void validateLicense(UserProfile up)
  {
    try
    {
      if (up.getLicenseKey() == null || up.getLicenseKey().length == 0)
      {
        Log.error(getClass().getName(), "validateLicense",
                "The aldavio license key is never uploaded for server. Please upload license key for server or contact Aldavio support team for further assistance.");
        System.exit(1);
      }

      String licenseBase64 = new String(up.getLicenseKey(), "UTF-8");
      LicenseManager.initSingleton(licenseBase64);
      LicenseManager licenseMgr = LicenseManager.getInstance();

      licenseMgr.checkValid();

      // For example, 8 days remaining logs both the notice and the warning, while 30 days logs
      // only the notice.
      int days = licenseMgr.daysRemaining();
      Log.notice(getClass().getName(), "validateLicense", "License expires in " + days + " day(s).");

      if (days <= LICENSE_WARNING_DAYS)
      {
        Log.warning(getClass().getName(), "validateLicense", "License Warning: license expires in " + days + " day(s).");
      }
    }
    catch (Exception e)
    {
      Log.error(getClass().getName(), "validateLicense", e);
      System.exit(1);
    }
  }

  /**
   * Connects JMS, the services, deployment sync, the quote adapter, the destination listener and
   * the database, in that order. Any throwable in that block exits with status 0. Problems setting
   * the dynamic compiler classpath are only logged, and `initApplicaion` still runs.
   */
  private void startWithoutLoginDialog()
  {
    PropertyFile props = PropertyFile.getInstance();
    //-- Connect to JMS

    try
    {
      ZConnection zconn = ZConnection.getInstance();
      UserProfile userProfile = zconn.getUserProfile();

      //-- should be done here now
      JMSSource.setJndiProperties(props.getProperties());
      
      // The JNDI properties and topic user (the profile's sub ID) are set before
      // `connectServices`.
      JMSSource.setTopicConnectionUserName(userProfile.getSubId());

      zconn.loadFXQuoteManager();
      zconn.connectServices();
      
      // A deployment synchronization failure is logged and does not stop startup.
      try
      {
        Log.info(getClass().getSimpleName(), "startWithoutLoginDialog", "Deployment started successfully");
        ServerSideDeploymentManager.getInstance().start();
      }
      catch (Exception e)
      {
        Log.error(getClass().getSimpleName(), "startWithoutLoginDialog", "Error in deployment Synchronization : Reason , " + e.getMessage(), e);
      }
      
      zconn.initializeQuoteAdapter();
      ServerSideDestinationEventHandler.registerDestinationConfigListener();

      zconn.connectDataBase();
      // The health status listener is installed here, before `initStartApplication` starts
      // `SystemHealthMonitor` in primary mode.
      setupSystemHealthStatusListener();

    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "startWithoutLoginDialog", t);
      System.exit(0);
    }
    //set classpath for Dynamic Compiler if it is not set yet
    try
    {
      // The classpath is built only when `DynamicCompiler` has none yet, so an existing setting is
      // kept.
      String classPath = DynamicCompiler.getClasspath();
      if (classPath == null)
      {
        URL[] classpath = getClasspath(props.getRootDir());
        DynamicCompiler.setClasspath(classpath);
      }
    }
    catch (Exception ex)
    {
      Log.error("ServerStartupProcess", "startWithoutLoginDialog",
                "Failed to set classpath of DynamicCompiler", ex);
    }

    initApplicaion();

  }

  /**
   * In HA mode this only creates the state controller; the actual start happens later through
   * `stateChanged`. A null connect IP, a zero connect or listen port, or an unresolvable
   * well-known host exits with status 0. In non-HA mode the server starts directly as primary.
   */
  protected void initApplicaion()
  {
    PropertyFile props = PropertyFile.getInstance();
    if (props.isHA())
    {
      Log.notice("ServerStartupProcess", "startWithoutLoginDialog",
                 "HA: Initializing HA State Controller.");
      try
      {
        String stateControllerIP = props.getHAConnectIP();
        int stateControllerPort = props.getHAConnectPort();
        int listenPort = props.getHAListenPort();
        // The well-known host is resolved here, before the missing-property check, so an unknown
        // host ends the process through the `UnknownHostException` branch.
        InetAddress wellKnownIP = InetAddress.getByName(props.getHAWellKnownIP());
        long heartbeatDuration = props.getHAHeartbeatDuration();
        long heartbeatsTimeout = props.getHAHeartbeatsTimeout();
        // 300000 is passed as the default when no JMS client timeout is configured.
        long jmsTimeOut = props.getBasketServerJMSClientTimeOut(300000);
        int pingTimeout = props.getHAPingTimeout();
        if (stateControllerIP == null ||
            stateControllerPort == 0 ||
            listenPort == 0)
        {
          Log.error("ServerStartupProcess", "startWithoutLoginDialog",
              "HA: Failed to start due to missing properties.");
          System.exit(0);
        }

        haStateController = new HAStateController(stateControllerIP,
                                                  stateControllerPort,
                                                  listenPort,
                                                  wellKnownIP,
                                                  heartbeatDuration,
                                                  heartbeatsTimeout,
                                                  pingTimeout,
                                                  jmsTimeOut,
                                                  this);
      }
      catch (UnknownHostException e)
      {
        Log.error("ServerStartupProcess", "startWithoutLoginDialog", "HA Exception", e);
        System.exit(0);
      }
    }
    else
    {
      try
      {
        // The heartbeat listener is installed before `initStartApplication`, which initializes the
        // trade monitor heartbeat in primary mode. The message cache starts only after the whole
        // startup has returned.
        setupTradeMonitorHeartbeatListener();

        //-- we need to start in primary mode

        initStartApplication(true);

        //start MessageCache Manager
        MessageCacheManager.INSTANCE.start();
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "startWithoutLoginDialog", t);
        System.exit(0);
      }
    }

  }

  /**
   * @param rootDir
   * @return classpath for Dynamic Compiler
   */
  private URL[] getClasspath(String rootDir)
  {
    // Class path entries come first, followed by every file or directory directly under
    // `data/workspace/ext`. For example, a class path of "a.jar:b.jar" on a ':' separator system
    // plus one ext jar gives three URLs.
    List<URL> urls = new ArrayList<URL>();
    String classpathProperty = System.getProperty("java.class.path");

    if (classpathProperty != null)
    {
      // Class path entries are split on the path separator. An entry that cannot become a URL is skipped.
      String[] propertyPaths = classpathProperty.split(File.pathSeparator);

      for (String path : propertyPaths)
      {
        try
        {
          urls.add(new File(path).toURI().toURL());
        }
        catch (Exception ex)
        {
          // skip entries that cannot be converted to a URL
        }
      }
    }
    String pathName = rootDir + File.separator + "data" + File.separator + "workspace" + File.separator + "ext";
    // `listFiles` returns null when the directory is missing or is not a directory; that case only
    // produces a notice.
    File[] extFiles = new File(pathName).listFiles();

    if (extFiles != null)
    {
      for (File extFile : extFiles)
      {
        try
        {
          urls.add(extFile.toURI().toURL());
        }
        catch (Exception ex)
        {
          // skip entries that cannot be converted to a URL
        }
      }
    }
    else
    {
      Log.notice("ServerStartupProcess", "getClasspath(rootDir)", pathName + " doesn't exist.");
    }

    return urls.toArray(new URL[urls.size()]);
  }

  /**
   * Force-unsubscribes every known client ID from every active topic. A failure for one client is
   * logged and the loop moves on, and any failure in the outer step only logs. It runs only on the
   * primary path, before RMI starts.
   */
  private void jmsCleanUp()
  {
    Log.notice(getClass().getName(), "jmsCleanUp()", "Starting ... ");
    try
    {
      List<String> clientIDs = JMSMetricsUtility.getClientIDs();
      if (clientIDs != null && clientIDs.size() > 0)
      {
        JMSSource jmsSource = JMSSource.getInstance();
        for (String clientID : clientIDs)
        {
          try
          {
            for (String topic : jmsSource.getActiveTopicNames())
            {
              jmsSource.forceUnsubscribe(topic, clientID, true);
            }
          }
          catch (Throwable e)
          {
            Log.error(getClass().getName(), "jmsCleanUp()", e);
          }
        }
      }
      else
      {
        //-- if there are no clients to force unsubscribe then proceed
        Log.notice(getClass().getName(), "jmsCleanUp()", "No clients to force unsubscribe");
      }
    }
    catch (Throwable e)
    {
      Log.error(getClass().getName(), "jmsCleanUp()", e);
    }
   
    Log.notice(getClass().getName(), "jmsCleanUp()", "Finished ... ");
  }

  /**
   * Shared by the non-HA start, HA primary start and HA secondary start. The steps run in order:
   * targets, listeners, collections (primary only), server-side connection, inproc driver,
   * protocol and JMS startup. Then the primary does JMS cleanup and starts RMI, and the secondary
   * connects to the primary. Each numbered failure step exits with status 1.
   */
  protected void initStartApplication(boolean startPrimary)
  {
    @SuppressWarnings({"UnusedDeclaration"})
    final String method = "initStartApplication";
    Log.notice("ServerStartupProcess", "initStartApplication", "Starting...");
    SharedObjectCollectionSource.getSharedObjectCollection();

    ZConnection zconn = ZConnection.getInstance();
    UserProfile userProfile = zconn.getUserProfile();

    String compId = userProfile.getCompId();

    try
    {
      // The targets are the users that share this profile's sub ID.
      String[] userIDs = SessionFactory.getUserSession().getSharedUsers(userProfile.getSubId());

      Log.notice(getClass().getName(), "initStartApplication", "Attempting to Initialize Targets(" + Arrays.toString(userIDs) + ").");

      zconn.startConnInitializeTargets(userIDs, compId, false);
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "initStartApplication", t);
      System.exit(1);
    }

    shutdownProcess = new ShutdownProcess();

    // Called on every start, so each call adds a fresh pair of mediators to the basket store.
    setupListeners();

    // Only the primary loads collections from the database. The secondary asks the primary for
    // them in `connectToPrimary`.
    if (startPrimary)
    {
      ThreadFactory.messageNotify("Loading collections from database...");
      try
      {
        BasketLoader.loadCollections(ZConnection.getInstance());
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "initStartApplication", "Failed to load baskets.", t);
        System.exit(1);
      }
      Log.notice("ServerStartupProcess", "initStartApplication", "Database queries complete.");

    }

    ThreadFactory.messageNotify("Starting Server...");

    try
    {
      ServerSideConnection.setup();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "initStartApplication", "Failed to load server side connection driver.", t);
      System.exit(1);
    }
    Log.notice("ServerStartupProcess", "initStartApplication", "Server side protocol drivers loaded.");

    try
    {
      // The inproc client-side driver is installed after `ServerSideConnection.setup` and before
      // the protocol driver starts up.
      ZConnection.getInstance().initClientSideConnection();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "initStartApplication", "Failed to install inproc driver.", t);
      System.exit(1);
    }
    Log.notice("ServerStartupProcess", "initStartApplication", "Inproc driver installed.");

    try
    {
      ServerSideConnection.getProtocolDriver().startUp();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "initStartApplication", t);
      System.exit(1);
    }
    Log.notice("ServerStartupProcess", "initStartApplication", "Protocol drivers started.");

    try
    {
      ServerSideConnection.getProtocolDriver().startUpJMS();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "initStartApplication", t);
      System.exit(1);
    }

    // The primary cleans up stale JMS subscriptions and then starts RMI. The secondary calls
    // `connectToPrimary` instead; when that returns false because a promotion interrupted it, the
    // rest of this method is skipped.
    if (startPrimary)
    {
      //-- issue jmsCleanup
      jmsCleanUp();

      try
      {
        ServerSideConnection.getProtocolDriver().startUpRMI();
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "initStartApplication", t);
        System.exit(1);
      }
    }
    else if (!connectToPrimary()) return;

    //-- go into JMS ready to send and receive mode. Don't start fix until this is true.
    try
    {
      // A failure to enter send-and-receive mode is fatal with status 1.
      JMSSource.getInstance().readyToSendAndReceiveMessages();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "initStartApplication", t);
      System.exit(1);
    }

    // Posts `UNKNOWN` and turns publishing off while the rest of the startup runs. `stateChanged`
    // still updates `cachedOtherNodeState` during this time, so the final post carries the latest
    // other-node state.
    synchronized (STATUS_EVENT_MONITOR)
    {
      postServerStatus(HAState.UNKNOWN, cachedOtherNodeState);
      readyToPublishStatusEvents = false;
    }

    //-- idea here is to register a dbListener and then update the
    //-- system health status to the clients
    registerDBListener();
    //-- process immutable custom columns for each client
    ImmutableColumnsManager.getInstance().loadImmutableCustomColumns();
    ColumnFilterManagerSource.getColumnFilterManager().loadColumnAndFiltersOnStartup();

    // The global algorithm cache is obtained before the startup algorithms are loaded and started.
    GlobalSingletonAlgorithmFactory.getGlobalAlgorithmCache();
    Log.notice("ServerStartupProcess", "initStartApplication", "Loading startup algorithms ..");
    PTSManager.loadAlgorithms();
    AlgorithmManager.startStartupAlgorithms();
    Log.notice("ServerStartupProcess", "initStartApplication", "Loading startup algorithms complete.");
    ZConnection.getInstance().loadPlugins();
    // Only the primary starts the plugin service, the heartbeat and health monitors and the FIX
    // connection. A secondary gets these from `_promoteToPrimary`.
    if (startPrimary)
    {
      //-- plugin events of topic/configTopic
      PluginManager.getInstance().getPluginService();
      //-- TM heartbeat
      ServerSideMessageHandler.getInstance();
      TradeMonitorHeartbeatMonitor.getInstance().initTradeMonitorHeartbeat();
      // 5000L is passed as the default health monitor period.
      SystemHealthMonitor.getInstance().startSystemHealthMonitor(PropertyFile.getInstance().getHealthMonitorPeriod(5000L), false, 1);

      Log.notice("ServerStartupProcess", "initStartApplication", "Connecting to fix engine.");
      try
      {
        zconn.connectToFix();
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "initStartApplication", "Specified FIX driver class unrecognized.", t);
        System.exit(1);
      }

      // The final status post and re-enabling publishing happen together under the same lock that
      // `stateChanged` uses.
      synchronized (STATUS_EVENT_MONITOR)
      {
        postServerStatus(HAState.PRIMARY, cachedOtherNodeState);
        readyToPublishStatusEvents = true;
      }
    }
    else
    {
      // If a promotion is waiting in `setSecondaryState(INTERRUPTING)`, this call sets `STARTED`
      // and calls `notifyAll`, which releases that wait.
      setSecondaryState(SecondaryState.STARTED);
      synchronized (STATUS_EVENT_MONITOR)
      {
        postServerStatus(HAState.SECONDARY, cachedOtherNodeState);
        readyToPublishStatusEvents = true;
      }
    }

    startNetworkSpeedTestListener();

    // Start Telnet service
    try
    {
      // A non-blank `Telnet_Port` starts the telnet service on its own thread with the `BS_User`
      // and `BS_Password` credentials. Errors are logged, and startup still completes.
      String ipaddressAndPort = PropertyFile.getInstance().getProperty("Telnet_Port");
      if (ipaddressAndPort != null && !ipaddressAndPort.trim().equals(""))
      {
        String username = System.getProperty("BS_User");
        String password = System.getProperty("BS_Password");
        Thread telnetService = new Thread(new TelnetService(username, password));
        telnetService.start();

      }
      else
      {
        Log.notice("ServerStartupProcess", "initStartApplication", "Property Telnet_Port is not configured. Can not start Telnet service.");
      }

    }
    catch (Exception e)
    {
      Log.error("ServerStartupProcess", "initStartApplication", "In Catch Block : ", e);

    }
    Log.notice("ServerStartupProcess", "initStartApplication", "Startup complete.");
  }

  /**
   * Runs `ServerTelnetStarter` on the thread that `initStartApplication` starts. Exceptions from
   * the starter are only logged.
   */
  private class TelnetService implements Runnable
  {
    private String username;
    private String password;


    TelnetService(String username, String password)
    {
      this.username = username;
      this.password = password;
    }

    public void run()
    {
      Log.notice("ServerStartupProcess", "TelnetService.run()", "Initializing ServerTelnetStarter");
      try
      {
        TelnetNode lTelnetNode = new ServerTelnetStarter(username, password);
        if (lTelnetNode != null)
        {
          lTelnetNode.process();
        }
      }
      catch (Exception e)
      {
        Log.error("ServerStartupProcess", "TelnetService.run()", "In Catch Block : ", e);

      }
    }
  }

  /**
   * This is the secondary's reponse to notification that the primary server is ready to take connections.
   * @return true if the secondary server has successfully connected and requested collections.
   */
  protected boolean connectToPrimary()
  {
    Log.notice("ServerStartupProcess", "connectToPrimary", "HA: Connecting to primary Basket Server.");
    IntraserverProcessor intraserverProcessor = IntraserverProcessor.getInstance();
    boolean successful = false;
    // This retries every second until the connection and the collections request succeed. The loop
    // is left early only if a promotion asks to interrupt the secondary; that is the only false
    // return. The driver is kept once init() has succeeded and reused on later attempts.
    do
    {
      if (testSecondaryInterrupted())
      {
        return false;
      }
      try
      {
        if (clientSideRMIJMSDriver == null)
        {
          // The driver is initialized with the sub ID, the comp ID and a `secondaryServer` flag of
          // "true" taken from the current profile.
          ClientSideRMIJMSDriver driver = new ClientSideRMIJMSDriver(intraserverProcessor);
          Map clientID = new HashMap();
          UserProfile userProfile = ZConnection.getInstance().getUserProfile();
          
          clientID.put("subid", userProfile.getSubId());
          clientID.put("compid", userProfile.getCompId());
          clientID.put("secondaryServer", "true");
          driver.init(clientID);
          clientSideRMIJMSDriver = driver;
        }
        clientSideRMIJMSDriver.connect();
        Log.notice("ServerStartupProcess", "connectToPrimary",
                   "HA: Established connection to primary Basket Server. Requesting collections...");
        // The listener only logs. `successful` is set once `getCollections` returns without
        // throwing, whether or not the callback has run by then.
        clientSideRMIJMSDriver.getCollections(new ICollectionsLoadListener()
        {
          public void collectionsLoaded()
          {
            Log.notice("ServerStartupProcess", "connectToPrimary",
                       "HA: Collections received.");
          }
        });
        successful = true;
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "connectToPrimary", t);
        try
        {
          // Pauses 1000 ms before the next attempt; an interrupt just ends the pause early.
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          // retry after the pause
        }
      }
    } while (!successful);
    return true;
  }

  private void registerDBListener()
  {
    //-- register always, because we need to notify the clients if/when the DB goes down and is restored.
    DBTradingFactory.serverDB().registerListener(dbListenerReference);
  }

  /**
   * Turns each DB engine status into a `SystemHealthStatusMessage` with source 3, stored under key
   * 3, and pushes it to clients. Exception events are only logged. The field is set when the
   * object is constructed, before `init` runs.
   */
  private DBEngineListener dbListenerReference = new DBEngineListener()
  {
    public void exceptionThrown(DBEngineEvent e)
    {
      Log.error("ServerStartupProcess", "exceptionThrown", e.getException());
    }

    public void onDBEngineStatusEvent(StatusInfo statusInfo)
    {
      Map map = new HashMap();

      SystemHealthStatusMessage mess = new SystemHealthStatusMessage();
      mess.setSource(3);
      mess.setMessageType(mess.getSystemHealthStatus(statusInfo));
      mess.setMessage(statusInfo.getDescription());
      mess.extend = statusInfo;

      map.put(3, mess);
      try
      {
        //-- An outside call
        ServerSideConnection.getProtocolDriver().systemHealthStatusUpdate(3, map);
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "onDBEngineStatusEvent", t);
      }
    }
  };

  /**
   * Starts with an empty string that is always replaced. If the IP list or the configured host
   * list is empty, the array index fails and that exception is not caught here.
   */
  public static String getHostName()
  {
    String hostName = "";

    try
    {
      // Use the first local IP address.
      hostName = LicenseUtil.getLocalIPs()[0];
    }
    catch (UnknownHostException uhe)
    {
      // Otherwise, fall back to the first configured basket server host.
      hostName = PropertyFile.getInstance().getBasketServerHosts()[0];
    }
    return hostName;
  }

  /**
   * Sets up the BasketMediators.
   */
  static void setupListeners()
  {
    //-- listen to basket changes
    BasketEventMediator indexBasketMediator = new BasketEventMediator();
    BasketEventMediator tradeableBasketMediator = new BasketEventMediator();
    ZConnection.getBasketStore().addBasketListener("2", indexBasketMediator);
    ZConnection.getBasketStore().addBasketListener("1", tradeableBasketMediator);

    //-- listen to position updates
    PositionCollection posCollec = ZConnection.getPositionCollection();
    indexBasketMediator.addBasketListener(posCollec);
    tradeableBasketMediator.addBasketListener(posCollec);
  }

  /**
   * Forwards every health update from `SystemHealthMonitor` to the protocol driver; send failures
   * are only logged.
   */
  static void setupSystemHealthStatusListener()
  {
    //-- used to mediate the request between SystemHealthMonitor and BasketServer
    SystemHealthStatusListener systemHealthStatusListener = new SystemHealthStatusListener()
    {
      public void statusUpdate(int source, Map systemHealthStatusMessage)
      {
        try
        {
          //-- An outside call
          ServerSideConnection.getProtocolDriver().systemHealthStatusUpdate(source, systemHealthStatusMessage);
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "setupSystemHealthStatusListener", t);
        }
      }
    };

    SystemHealthMonitor.getInstance().setSystemHealthStatusListener(systemHealthStatusListener);
  }

  /**
   * Does nothing when the trade monitor is disabled. The listener is stored statically, so the
   * last installation wins. In each callback `lastTMStatus` is updated only after the send
   * succeeds; if the send throws, the previous status remains.
   */
  static void setupTradeMonitorHeartbeatListener()
  {
    if (!PropertyFile.getInstance().getTradeMonitorEnabled())
      return;

    //-- used to mediate the request between TradeMonitorHeartbeatMonitor and BasketServer
    TradeMonitorHeartbeatMonitor.setTradeMonitorHeartbeatListener(new TradeMonitorHeartbeatListener()
    {

      public void connectionToTradeMonitorLost()
      {
        try
        {
          // `ServerStatus` is marked disconnected before clients are told, so the flag changes
          // even if the send fails.
          ServerStatus.getInstance().setTradeMonitorConnected(false);
          TradeMonitorStatusMessage t = new TradeMonitorStatusMessage(0);
          ServerSideConnection.getProtocolDriver().tradeMonitorStatusUpdate(t);
          lastTMStatus = t;
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "initTradeMonitorHeartbeat", t);
        }
      }

      public void connectionToTradeMonitorReestablished()
      {
        try
        {
          ServerStatus.getInstance().setTradeMonitorConnected(true);
          TradeMonitorStatusMessage t = new TradeMonitorStatusMessage(1);
          ServerSideConnection.getProtocolDriver().tradeMonitorStatusUpdate(t);
          lastTMStatus = t;
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "initTradeMonitorHeartbeat", t);
        }
      }

      public void heartbeatStatusChanged(int status, String message)
      {
        try
        {
          // Status 2 is logged as an SQL error, the trade store switches to a new flat file, and
          // clients are sent status 1 instead.
          if (status == 2)
          {
            Log.notice("ServerStartupProcess", "initTradeMonitorHeartbeat", "Encountered SQL error. Switching to a new flat file");
            singleton.switchToNewFlatFile();
            status = 1;
          }
          TradeMonitorStatusMessage t = new TradeMonitorStatusMessage(2);
          t.setStatus(status);
          t.setMessage(message);
          ServerSideConnection.getProtocolDriver().tradeMonitorStatusUpdate(t);
          lastTMStatus = t;
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "initTradeMonitorHeartbeat", t);
        }
      }

      // Marks a version conflict in `ServerStatus` and logs the list; no message goes to clients
      // and `lastTMStatus` is unchanged.
      public void resourceConflict(String[] conflicts)
      {
        try
        {
          ServerStatus.getInstance().setTradeMonitorVersionConflict(true);
          StringBuffer sb = new StringBuffer();
          sb.append("Trade monitor resource conflicts detected:");
          // For example, conflicts ["a","b"] give the header, then a line break and "a", then a
          // line break and "b".
          for (int i = 0; i < conflicts.length; i++)
          {
            sb.append(Util.EOL);
            sb.append(conflicts[i]);
          }
          Log.error("ServerStartupProcess", "initTradeMonitorHeartbeat", sb.toString());
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "initTradeMonitorHeartbeat", t);
        }
      }

      public void statusUpdate(int source, Map map)
      {
        try
        {
          ServerSideConnection.getProtocolDriver().systemHealthStatusUpdate(source, map);
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "statusUpdate", t);
        }
      }
    });
  }

  public static TradeMonitorStatusMessage getTradeMonitorStatus()
  {
    return lastTMStatus;
  }

  /**
   * Get system health monitor status
   *
   * @param source
   * @param checkDatabase
   * @return Map
   * @throws Exception
   */
  public Map getSystemHealthStatus(int source, boolean checkDatabase) throws Exception
  {
    // Delegates to `SystemHealthMonitor`; `checkDatabase` is passed through unchanged.
    return SystemHealthMonitor.getInstance().getSystemHealthStatusMessageMap(source, checkDatabase);
  }

  public void handleNotice(String message)
  {
    Log.notice("SeverStartupProcess", "handleNotice", "HA: " + message);
  }

  public void handleNotice(Throwable t)
  {
    Log.notice("SeverStartupProcess", "handleNotice", "HA Exception", t);
  }

  /**
   * First handles the other node: a changed value is posted together with the current `haState`
   * only while publishing is on, and it is always cached. Then it moves this node. `DISCOVERY` to
   * `PRIMARY` starts as primary, `SECONDARY` to `PRIMARY` promotes, and `DISCOVERY` to `SECONDARY`
   * starts as secondary. From any other state, such as `UNKNOWN`, only `haState` is set.
   */
  public void stateChanged(HAState state, HAState otherNodeState)
  {
    synchronized (STATUS_EVENT_MONITOR)
    {
      if (cachedOtherNodeState != otherNodeState &&
          readyToPublishStatusEvents)
      {
        // Uses `haState` before the switch below updates it. For example, if the other node goes
        // from `UNKNOWN` to `SECONDARY` while this node is `PRIMARY`, the pair (`PRIMARY`,
        // `SECONDARY`) is posted.
        postServerStatus(haState, otherNodeState);
      }
      cachedOtherNodeState = otherNodeState;
    }

    switch (state)
    {
      case DISCOVERY:
        if (haState != HAState.DISCOVERY)
        {
          Log.notice("ServerStartupProcess", "stateChanged", "HA: Discovery mode engaged.");
          haState = HAState.DISCOVERY;
        }
      break;
      case PRIMARY:
        if (haState == HAState.DISCOVERY)
        {
          startUpAsPrimary();
        }
        else if (haState == HAState.SECONDARY)
        {
          promoteToPrimary();
        }
        else if (haState != HAState.PRIMARY)
        {
          Log.notice("ServerStartupProcess", "stateChanged", "HA: Primary mode engaged.");
          haState = HAState.PRIMARY;
        }
      break;
      case SECONDARY:
        if (haState == HAState.DISCOVERY)
        {
          startUpAsSecondary();
        }
        else if (haState != HAState.SECONDARY)
        {
          Log.notice("ServerStartupProcess", "stateChanged", "HA: Secondary mode engaged.");
          haState = HAState.SECONDARY;
        }
      break;
      case UNPLUGGED_PRIMARY:
        if (haState != HAState.UNPLUGGED_PRIMARY)
        {
          haState = state;
          Log.notice("ServerStartupProcess", "stateChanged", "HA: Primary lost network connectivity.");
        }
      break;
      case UNPLUGGED_SECONDARY:
        if (haState != HAState.UNPLUGGED_SECONDARY)
        {
          haState = state;
          Log.notice("ServerStartupProcess", "stateChanged", "HA: Secondary lost network connectivity.");
        }
      break;
      // `TERMINATE` ends the process with status 0 the first time it is seen.
      case TERMINATE:
        if (haState != HAState.TERMINATE)
        {
          haState = state;
          Log.notice("ServerStartupProcess", "stateChanged", "HA: Terminating...");
          System.exit(0);
        }
      break;
    }
  }

  /**
   * `haState` is set before the thread starts, so a repeated `PRIMARY` callback falls into the
   * "already primary" branch and does not start twice. The HA callback thread returns immediately.
   */
  private void startUpAsPrimary()
  {
    Log.notice("ServerStartupProcess", "startUpAsPrimary", "HA: Starting up as primary.");
    haState = HAState.PRIMARY;
    new Thread() 
    {
      public void run()
      {
        _startUpAsPrimary();
      }
    }.start();
  }
  
  /**
   * Mounts the primary share, launches the embedded trade monitor on its own thread, installs the
   * heartbeat listener and moves any remaining flat file into the database, then runs the primary
   * startup. Any failure in these steps exits with status 1.
   */
  private void _startUpAsPrimary()
  {
      try
      {
        SharedDriveManagerFactory.getSharedDriveManagerFactory().getSharedDriveManager().executePrimaryMount();
        final ITradeMonitor tradeMonitor = TradeMonitorFactory.getTradeMonitor();
        new Thread()
        {
          public void run()
          {
            try
            {
              tradeMonitor.launch();
            }
            catch (Throwable t)
            {
              Log.error("ServerStartupProcess", "startUpAsPrimary.run", "HA: Failed to start embedded trade monitor.", t);
              System.exit(1);
            }
          }
        }.start();

        setupTradeMonitorHeartbeatListener();
        tradeMonitor.moveRemainingFlatFileToDatabase();
      }
      catch (Throwable t)
      {
        Log.error("ServerStartupProcess", "startUpAsPrimary", "HA: Failed to start embedded trade monitor.", t);
        System.exit(1);
      }
    try
    {
      initStartApplication(true);
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "startUpAsPrimary", t);
      System.exit(1);
    }
  }
  
  /**
   * Sets `haState` before starting the thread, so a repeated `SECONDARY` callback does not start a
   * second secondary startup.
   */
  private void startUpAsSecondary()
  {
    Log.notice("ServerStartupProcess", "startUpAsSecondary", "HA: Starting up as secondary.");
    haState = HAState.SECONDARY;
    new Thread() 
    {
      public void run()
      {
        _startUpAsSecondary();
      }
    }.start();
  }
  
  /**
   * Mounts the secondary share and runs the secondary startup. Failures here are only logged, and
   * the process keeps running.
   */
  private void _startUpAsSecondary()
  {
    try
    {
      SharedDriveManagerFactory.getSharedDriveManagerFactory().getSharedDriveManager().executeSecondaryMount();
      initStartApplication(false);
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "startUpAsPrimary", "HA Error", t);
    }
  }
  
  /**
   * Posts `UNKNOWN` and turns publishing off before switching `haState`, so clients see a neutral
   * state during the handover. The work continues on a new thread so the HA callback returns.
   */
  private void promoteToPrimary()
  {
    synchronized(STATUS_EVENT_MONITOR)
    {
      postServerStatus(HAState.UNKNOWN, cachedOtherNodeState);
      readyToPublishStatusEvents = false;
    }
      Log.notice("ServerStartupProcess", "promoteToPrimary", "HA: Promoting to primary.");
      haState = HAState.PRIMARY;
      new Thread() 
      {
        public void run()
        {
          _promoteToPrimary();
        }
      }.start();
  }
  
  /**
   * If the secondary is still `STARTING`, the first call blocks until the `connectToPrimary` loop
   * marks it `INTERRUPTED` or `initStartApplication(false)` marks it `STARTED`. If the secondary
   * is already `STARTED`, the call sets the state and returns immediately.
   */
  private void _promoteToPrimary()
  {
    setSecondaryState(SecondaryState.INTERRUPTING);
    try
    {
      SharedDriveManagerFactory.getSharedDriveManagerFactory().getSharedDriveManager().executeFailoverMount();
      Log.notice("ServerStartupProcess", "promoteToPrimary", "HA: Starting embedded trade monitor.");
      final ITradeMonitor tradeMonitor = TradeMonitorFactory.getTradeMonitor();
      new Thread()
      {
        public void run()
        {
          try
          {
            tradeMonitor.launch();
          }
          catch (Throwable t)
          {
            Log.error("ServerStartupProcess", "_promoteToPrimary.run", "HA: Failed to start embedded trade monitor.", t);
            System.exit(1);
          }
        }
      }.start();

      // Starts the same monitors that a primary startup starts, since the secondary skipped them.
      setupTradeMonitorHeartbeatListener();
      ServerSideMessageHandler.getInstance();
      TradeMonitorHeartbeatMonitor.getInstance().initTradeMonitorHeartbeat();
      SystemHealthMonitor.getInstance().startSystemHealthMonitor(PropertyFile.getInstance().getHealthMonitorPeriod(5000L), false, 1);
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "promoteToPrimary", "Failed to start embedded trade monitor.", t);
      System.exit(1);
    }

    try
    {
      // RMI to the old primary is dropped before the end-of-queue exchange. If the driver was
      // never created, the resulting `NullPointerException` is caught and logged.
      clientSideRMIJMSDriver.disconnectRMI();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "promoteToPrimary", t);
    }

    try
    {
      // Resets the flag, sends the end-of-queue message and waits until it comes back through JMS
      // before connecting to FIX. Failures are logged and the promotion continues.
      JMSSource.getInstance().resetEndOfQueueFlag();
      ServerSideConnection.getProtocolDriver().sendEndOfQueueMessage();
      JMSSource.getInstance().waitForEndOfQueueMessage();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "promoteToPrimary", t);
    }

    try
    {
      Log.notice("ServerStartupProcess", "promoteToPrimary", "HA: Connecting to fix engine.");
      ServerSideMessageHandler.getInstance();
      // Uses `connectToFix(false)`, unlike the plain `connectToFix()` of a direct primary startup.
      ZConnection.getInstance().connectToFix(false);
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "promoteToPrimary", t);
    }

    try
    {
      // The full disconnect from the primary happens only after FIX is connected.
      clientSideRMIJMSDriver.disconnect();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "promoteToPrimary", t);
    }

    try
    {
      // This node starts serving RMI as primary only after the old connection is closed.
      ServerSideConnection.getProtocolDriver().startUpRMI();
    }
    catch (Throwable t)
    {
      Log.error("ServerStartupProcess", "promoteToPrimary", t);
    }

    synchronized(STATUS_EVENT_MONITOR)
    {
      postServerStatus(HAState.PRIMARY, cachedOtherNodeState);
      readyToPublishStatusEvents = true;
    }
    
    Log.notice("ServerStartupProcess", "_promoteToPrimary", "Loading startup algorithms complete.");
    Log.notice("ServerStartupProcess", "_promoteToPrimary", "HA: Promotion to primary complete.");
  }

  /**
   * Turns a pending `INTERRUPTING` into `INTERRUPTED`, and the `notifyAll` in `setSecondaryState`
   * wakes the waiting promoter. It returns true only for that one transition.
   */
  private boolean testSecondaryInterrupted()
  {
    synchronized(SECONDARY_STATE_MONITOR)
    {
      if (secondaryState == SecondaryState.INTERRUPTING)
      {
        setSecondaryState(SecondaryState.INTERRUPTED);
        return true;
      }
    }
    return false;
  }
  
  /**
   * A request for `INTERRUPTING` while the state is `STARTING` sets it and waits until another
   * thread changes it. `wait` releases the monitor, so that change can happen. Every other request
   * sets the state and wakes all waiters. Interrupts are ignored, and the loop checks again.
   */
  private void setSecondaryState(SecondaryState secondaryState)
  {
    synchronized(SECONDARY_STATE_MONITOR)
    {
      if (secondaryState == SecondaryState.INTERRUPTING &&
          this.secondaryState == SecondaryState.STARTING)
      {
        this.secondaryState = secondaryState;
        while (this.secondaryState == SecondaryState.INTERRUPTING)
        {
          try
          {
            SECONDARY_STATE_MONITOR.wait();
          }
          catch (InterruptedException e)
          {  
            // Wait for notification from this.secondaryState to SecondaryState.INTERRUPTED.
          }
        }
      }
      else
      {
        this.secondaryState = secondaryState;
        SECONDARY_STATE_MONITOR.notifyAll();
      }
    }
  }
  
  /**
   * FIX status delivered over RMI is applied only while this node is secondary.
   */
  public void processRMIDeliveredFixStatusChanged(IFixConnectionStatus fixConnectionStatus)
  {
    if (haState == HAState.SECONDARY)
    {
      FixEngineStateInfo.getInstance().statusChanged(fixConnectionStatus);
    }
  }

  /**
   * Resends the cached status event, only while this node is primary and a protocol driver exists.
   */
  public void postCachedServerStatus()
  {
    if (haState == HAState.PRIMARY)
    {
      if (cachedServerStatusEvent != null)
      {
        IServerSideProtocolDriver driver = ServerSideConnection.getProtocolDriver();
        if (driver != null)
        {
          try
          {
            driver.processServerStatusEvent(cachedServerStatusEvent);
          }
          catch (Throwable t)
          {
            Log.error("ServerStartupProcess", "postCachedServerStatus", t);
          }
        }
      }
    }
  }
  
  /**
   * Does nothing outside HA mode, and does nothing when the pair matches the last one posted.
   * Every new event is cached and passed to `ServerStatusSource`, but it goes to clients only
   * while `haState` is `PRIMARY`.
   */
  private void postServerStatus(HAState thisNodeState, HAState otherNodeState)
  {
    if (!PropertyFile.getInstance().isHA())
      return;

    synchronized (POST_SERVER_STATUS_MONITOR)
    {
      if (postedThisNodeState != thisNodeState ||
          postedOtherNodeState != otherNodeState)
      {
        postedThisNodeState = thisNodeState;
        postedOtherNodeState = otherNodeState;

        String thisName = ZConnection.getInstance().getUserProfile().getUserId();
        // The other node's name is "server1" when this user ID equals "server0" ignoring case, and
        // "server0" otherwise. For example, "SERVER0" gives "server1", and "server1" or "x" gives
        // "server0".
        String otherName = "server0".equalsIgnoreCase(thisName) ? "server1" : "server0";
        String otherIP = PropertyFile.getInstance().getHAConnectIP();
        InetAddress localhost = null;
        try
        {
          localhost = InetAddress.getLocalHost();
        }
        catch (Throwable t)
        {
          Log.error("ServerStartupProcess", "postServerStatus", t);
        }
        HashMap<String, HAServerStatus> serverStatusMap = new HashMap<String, HAServerStatus>();
        // Uses the local host address when it resolves, and `getHostName` otherwise. The other
        // node's address is the configured HA connect IP.
        HAServerStatus thisServerStatus = new HAServerStatus(thisName, localhost != null ? localhost.getHostAddress() : getHostName(), thisNodeState);
        HAServerStatus otherServerStatus = new HAServerStatus(otherName, otherIP, otherNodeState);
        serverStatusMap.put(thisName, thisServerStatus);
        serverStatusMap.put(otherName, otherServerStatus);
        ServerStatusEvent serverStatusEvent = new ServerStatusEvent(serverStatusMap);
        Log.notice("ServerStartupProcess", "postServerStatus", "HA: Server status update [" + serverStatusEvent + "]");

        cachedServerStatusEvent = serverStatusEvent;
        ((ServerStatusSourceImpl) ServerStatusSource.getInstance()).onServerStatusEvent(serverStatusEvent);

        if (haState == HAState.PRIMARY)
        {
          IServerSideProtocolDriver driver = ServerSideConnection.getProtocolDriver();
          if (driver != null)
          {
            try
            {
              driver.processServerStatusEvent(serverStatusEvent);
            }
            catch (Throwable t)
            {
              Log.error("ServerStartupProcess", "postServerStatus", t);
            }
          }
        }
      }
    }
  }

  public HAState getHAState()
  {
    return haState;
  }

  /**
   * Start up the network tester receiver.
   */
  private void startNetworkSpeedTestListener()
  {
    // Uses a single port, read from `NETWORK_SPEED_TEST_PORT` with a default of 9876.
    final int[] PORTS =
      {
      PropertyFile.getInstance().getInteger("NETWORK_SPEED_TEST_PORT", 9876)};
    NetworkTester.launchReceiver(PORTS);
  }

  /**
   * The heartbeat listener calls this when it receives status 2; errors propagate to the caller.
   */
  public void switchToNewFlatFile() throws Throwable
  {
    ZConnection.getInstance().getTradeStore().resetConnection();
  }
  
  public static void main(String[] args)
  {
    Sleeper.startSleepThread();
    // The sleep thread, security manager setting and BouncyCastle provider are set up before
    // `getInstance`, which runs login, license validation and startup on this thread.
    System.setSecurityManager(null);
    //the following line adds a provider for bouncycastle
    Security.addProvider(new BouncyCastleProvider());
    getInstance(); //  Create Singleton Instance.
  }
}
