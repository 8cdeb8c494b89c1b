package com.brirador.server;

import com.brirador.utils.IDataSource;
import com.brirador.utils.Log;
import com.brirador.utils.Sleeper;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.properties.InvalidUserException;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UserProfile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.exception.InvalidUserError;
import com.aldavio.services.trademonitor.TradeMonitorServiceRegistry;
import com.aldavio.utils.rmi.RMIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.rmi.RMISecurityManager;
import java.rmi.registry.Registry;
import java.sql.DriverManager;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/**
 * The Trade Monitor Server. Logs in, then exports itself over RMI.
 */
public class TradeMonitor extends AbstractTradeMonitor implements java.io.Serializable {

	private static final long serialVersionUID = 0L;

	private static final String CLASSNAME = "TradeMonitor";
	public static final String RMI_REMOTE_OBJECT_NAME = "AldavioServer_RMIRemoteServer";

	private String rmiHost;
	private int rmiPort;
	private Registry rmiRegistry;

	@Override
	protected void attemptLogin() throws Exception {
		DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
		SessionFactory.initLoginSession(
				System.getProperty("DB_Driver"),
				System.getProperty("DB_URL"),
				System.getProperty("DB_LoginUser"),
				System.getProperty("DB_LoginPassword")
				);
		UserProfile up = acquireUserProfile();
		if (up == null) {
			throw new InvalidUserException(InvalidUserError.invalid_user_or_password_error, new Object[] {});
		} else {
			prepareUserSession(up);
			PropertyFile.getInstance().init(up.getUserProperties());
		}
	}

	private static UserProfile acquireUserProfile() throws Exception {
		String appUser = System.getProperty("TM_User");
		String appPassword = System.getProperty("TM_Password");
		UserProfile up = UserProfile.login(appUser, appPassword);
		return up;
	}

	private void prepareUserSession(UserProfile up) throws Exception {
		System.setProperty("DB_Password", up.getDbPassword());
		SessionFactory.initUserSession(
				System.getProperty("DB_Driver"),
				System.getProperty("DB_URL"),
				System.getProperty("DB_User"),
				up.getDbPassword()
				);
		IDataSource userSession = SessionFactory.getUserSession();
		try {
			userSession.prepareUserProfile(up);
		} catch (InvalidUserException iue) {
			logError(CLASSNAME, "prepareUserSession", iue);
		}
	}
	
	public void shutdown() {
		try {
			logNotice(CLASSNAME, "shutdown", "Shutting down RMI...");
			if (rmiRegistry != null) {
				rmiRegistry.unbind(RMI_REMOTE_OBJECT_NAME);
			}
			logNotice(CLASSNAME, "shutdown", "RMI shutdown complete.");
		}
		catch (Throwable t) {
			logError(CLASSNAME, "shutdown", t);
		}
		logNotice(CLASSNAME, "shutdown", "Shutdown complete.");
	}



	/**
	 * @see com.brirador.server.AbstractTradeMonitor#handleDatabaseConnectionStatusChange(boolean)
	 */
	@Override
	protected void handleDatabaseConnectionStatusChange(
		boolean isConnected)
	{
		if (isConnected) {
			okMessage = "Trade Monitor connection to Database restored.";
			pingStatus = 0;
		}
		else {
			errorMessage = "Trade Monitor connection to Database lost.";
			pingStatus = 1;
		}
	}



	@Override
	protected void startUp() throws Throwable {
		logNotice(CLASSNAME, "startUp", "MAXMEMORY is: " + Math.round((double)java.lang.Runtime.getRuntime().maxMemory() / (double)1048576) + "m");
		acquireRMIFields();

		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new RMISecurityManager());
		}
		PropertyFile propertyFile = PropertyFile.getInstance();
		if (propertyFile.isRmiSsl()) {
			logNotice(CLASSNAME, "startUp", "RMI SSL enabled.");
			RMIUtil.setRmiSslEnabled(true);
			RMIUtil.setSslKeystore(propertyFile.getSSLKeyStoreFile(), propertyFile.getSSLKeyStorePassword());
		}

		rmiRegistry = RMIUtil.createRegistry(rmiHost, rmiPort);
		if (rmiRegistry == null) {
			throw new RuntimeException("Unable to create RMI registry.");
		}

		ITradeMonitor tradeMonitorStub = (ITradeMonitor) RMIUtil.exportObject(this, PropertyFile.getInstance().getTradeMonitorPort2());
		rmiRegistry.rebind(RMI_REMOTE_OBJECT_NAME, tradeMonitorStub);

		// start the trade monitor service registry
		TradeMonitorServiceRegistry.getInstance().start();

		// register an end of process handler
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				shutdown();
			}
	    });

	}

	/**
	 * @see com.brirador.server.AbstractTradeMonitor#onFullyRead()
	 */
	@Override
	protected void onFullyRead() {
		super.onFullyRead();
		logNotice(CLASSNAME, "onFullyRead", "Startup complete.");
	}



	private void acquireRMIFields() {
		rmiHost = PropertyFile.getInstance().getTradeMonitorHost();
		rmiPort= PropertyFile.getInstance().getTradeMonitorPort();
	}



	/*
	 * RMI CALLS
	 */
	public String getErrorMessage() {
		return errorMessage;
	}



	public int ping() throws Exception {
		if (pingStatus == 2) {
			didBSPingForSQLErrorHappen = true;
		}
		return pingStatus;
	}

	@Override
	protected void initCacheID() throws Throwable {
		String flatFilePropertiesName = PropertyFile.getInstance().getRootDir() + File.separator + "conf" + File.separator + "flatfile.properties";
		File flatFileProperties = new File(flatFilePropertiesName);
		if (flatFileProperties.exists()) {
			Properties props = new Properties();
			FileInputStream fis = null;
			logNotice(CLASSNAME, "initCacheID", "Loading flat file cacheID from flatfile.properties.");
			try {
				fis = new FileInputStream(flatFileProperties);
				props.load(fis);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			String cacheIDStr = props.getProperty("CACHE_ID");
			if (cacheIDStr != null) {
				cacheID = Integer.parseInt(cacheIDStr);
			}
		}

		if (cacheID == -1) {
			logNotice(CLASSNAME, "initCacheID", "Obtaining new flat file cacheID.");
			cacheID = getNextCacheID();
			Properties props = new Properties();
			props.setProperty("CACHE_ID", Integer.toString(cacheID));

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(flatFileProperties);
				props.store(fos, "THIS FILE IS AUTOMATICALLY GENERATED. DO NOT EDIT!");
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			logNotice(CLASSNAME, "initCacheID", "Flat file cacheID saved to flatfile.properties.");
		}
		logNotice(CLASSNAME, "initCacheID", "Flat file cacheID = " + cacheID + ".");
	}

	@Override
	protected boolean terminatesOnError() {
		return true;
	}

	public static void main(String[] args) {
		Sleeper.startSleepThread();
		try {
			TradeMonitor tradeMonitor = new TradeMonitor();
			String tmUser = System.getProperty("TM_User");
			String tmPassword = System.getProperty("TM_Password");
			String password = AldavioPasswordService.hashAndHex(tmUser + tmPassword);
			System.setProperty("TM_Password", password);
			AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.TRADE_MONITOR);
			tradeMonitor.attemptLogin();
			Log.init(PropertyFile.getInstance().getTradeMonitorLogDir());
			Log.setStatusGatherer(true);
			tradeMonitor.startUp();
			tradeMonitor.launch();
		} catch (Throwable t) {
			Log.logException(7, t);
		}
	}
}
