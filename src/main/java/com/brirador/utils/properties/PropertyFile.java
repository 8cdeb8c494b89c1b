/*
 * Holds one shared set of key-value settings for the process and answers typed questions about
 * them: folders, ports, timeouts, flags and lists. init swaps in a whole new Properties object
 * under the instance lock, and every getter reads through the synchronized getProperty, so each
 * single read sees either the old set or the new one. Folder defaults form a chain: ROOT gives the
 * defaults of DATA_DIR and the other top folders, and DATA_DIR gives those of the flat-file and
 * log folders. The role flags are separate fields set by the starting program, not read from the
 * settings.
 */
package com.brirador.utils.properties;

import com.brirador.utils.Required;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of this process: one java.util.Properties, loaded from a file or handed over (the
 * user profile's properties), read through typed getters. Each getter reads one key; a key that
 * is missing or blank gives the default. Booleans are true for true, on, yes or y (any case).
 */
public class PropertyFile {
	/**
	 * Built when the class loads, so getInstance never returns null and every caller shares the
	 * same settings.
	 */
	private static final PropertyFile singleton = new PropertyFile();

	/**
	 * Replaced as a whole by init, not merged, so keys set earlier through setProperty are lost on
	 * the next init.
	 */
	private Properties properties = new Properties();
	private boolean server;
	private boolean tradeMonitor;
	private boolean faceless;

	public static PropertyFile getInstance() {
		return singleton;
	}

	/**
	 * Replaces the settings with a copy of the given ones (their defaults included).
	 */
	public synchronized void init(Properties newProperties) {
		// stringPropertyNames also walks the defaults of newProperties, so they become plain
		// entries here; keys or values that are not strings are skipped.
		Properties copy = new Properties();
		for (String key : newProperties.stringPropertyNames()) {
			copy.setProperty(key, newProperties.getProperty(key));
		}
		// Assigned only after the copy is complete, so no reader can see a half-filled set.
		properties = copy;
	}

	/**
	 * Replaces the settings with those of a properties file.
	 */
	public void init(String fileName) throws IOException {
		Properties loaded = new Properties();
		// Read before any lock is taken; if opening or parsing fails, the IOException leaves the
		// current settings in place.
		InputStream in = new FileInputStream(fileName);
		try {
			loaded.load(in);
		} finally {
			in.close();
		}
		init(loaded);
	}

	public synchronized Properties getProperties() {
		// The object in use, not a copy: changes made to it show in every getter until the next
		// init replaces it.
		return properties;
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// Trims the value and treats a blank one as missing: "  42 " gives "42", while "   " gives
		// the default.
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}

	public synchronized void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}

	public int getInteger(String key, int defaultValue) {
		String value = getProperty(key, null);
		// A value that is not a whole number after trimming throws NumberFormatException instead
		// of giving the default.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * required tells how a missing key is taken; IGNORE gives the default.
	 */
	public long getLong(String key, long defaultValue, Required required) {
		String value = getProperty(key, null);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key, null);
		if (value == null) {
			return defaultValue;
		}
		// Any other text is false even when the default is true: "1" or "enabled" gives false.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y");
	}

	private double getDouble(String key, double defaultValue) {
		String value = getProperty(key, null);
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	private String[] getList(String key, String defaultValue) {
		String value = getProperty(key, defaultValue);
		// Only reached when the key is missing or blank and the default is null, giving an empty
		// array.
		if (value == null) {
			return new String[0];
		}
		// String.split drops trailing empty items but keeps inner ones: "A, ,B," gives A, an empty
		// item and B once trimmed.
		String[] items = value.split(",");
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}

	private boolean isListed(String key, String item) {
		for (String listed : getList(key, null)) {
			// Exact, case-sensitive match against the trimmed items; a null item never matches.
			if (listed.equals(item)) {
				return true;
			}
		}
		return false;
	}

	// Process role, set by the program that starts.

	public boolean isServer() {
		return server;
	}

	public void setIsServer(boolean isServer) {
		server = isServer;
	}

	public boolean isTradeMonitor() {
		return tradeMonitor;
	}

	public void setIsTradeMonitor(boolean isTradeMonitor) {
		tradeMonitor = isTradeMonitor;
	}

	public void setFaceless(boolean isFaceless) {
		faceless = isFaceless;
	}

	// Directories: ROOT and the folders under it.

	public String getRootDir() {
		// Defaults to the working directory ".", so with no ROOT and a "/" separator, the data
		// folder is ./data.
		return getRootDir(".");
	}

	public String getRootDir(String defaultValue) {
		return getProperty("ROOT", defaultValue);
	}

	public String getDataDir() {
		// Default follows ROOT: with ROOT set to top and no DATA_DIR, this gives top/data on a
		// system whose separator is "/".
		return getProperty("DATA_DIR", getRootDir() + File.separator + "data");
	}

	public String getConfDir() {
		return getProperty("CONF_DIR", getRootDir() + File.separator + "conf");
	}

	public String getBasketsDir() {
		return getProperty("BASKETS_DIR", getRootDir() + File.separator + "baskets");
	}

	public String getFlatFileDir() {
		// Follows DATA_DIR, which follows ROOT, so setting only ROOT moves this folder too.
		return getProperty("FLATFILE_DIR", getDataDir() + File.separator + "flatfiles");
	}

	public String getBasketServerLogDir() {
		return getProperty("BasketServer_LOG_DIR", getLogDir("basketserver"));
	}

	public String getClientLogDir() {
		return getProperty("CLIENT_LOG_DIR", getLogDir("client"));
	}

	public String getTradeMonitorLogDir() {
		return getProperty("TM_LOG_DIR", getLogDir("trademonitor"));
	}

	private String getLogDir(String name) {
		// Shared default of the three log folders: with DATA_DIR set to d and a "/" separator,
		// client logs go to d/logs/client.
		return getDataDir() + File.separator + "logs" + File.separator + name;
	}

	public int getLogDaysToLive() {
		return getInteger("LOG_DAYS_TO_LIVE", 7);
	}

	public double getStatsSize() {
		return getDouble("STATS_SIZE", 10);
	}

	// Basket server.

	public String[] getBasketServerHosts() {
		return getList("BasketServer_HOST", "localhost");
	}

	public int[] getBasketServerPorts() {
		// Each item must parse as an int or NumberFormatException is thrown; hosts and ports are
		// separate lists, so their lengths can differ.
		String[] items = getList("BasketServer_PORT", "2150");
		int[] ports = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			ports[i] = Integer.parseInt(items[i]);
		}
		return ports;
	}

	public int getBasketServerPort2(int defaultValue) {
		return getInteger("BasketServer_PORT2", defaultValue);
	}

	public int getBasketServerShutdownPort(int defaultValue) {
		return getInteger("BasketServer_SHUTDOWN_PORT", defaultValue);
	}

	public long getBasketServerHeartbeatDelay(int defaultValue) {
		// The int default widens to long; the other long getters here that take an int default do
		// the same.
		return getLong("BasketServer_HEARTBEAT_DELAY", defaultValue, Required.IGNORE);
	}

	public long getBasketServerJMSClientTimeOut(int defaultValue) {
		return getLong("BasketServer_JMS_CLIENT_TIMEOUT", defaultValue, Required.IGNORE);
	}

	public long getBasketServerLockTimeOutSingle(int defaultValue) {
		return getLong("BasketServer_LOCK_TIMEOUT_SINGLE", defaultValue, Required.IGNORE);
	}

	public long getBasketServerReconnectDuration(int defaultValue) {
		return getLong("BasketServer_RECONNECT_DURATION", defaultValue, Required.IGNORE);
	}

	public long getBasketServerTimeOutDuration(int defaultValue) {
		return getLong("BasketServer_TIMEOUT_DURATION", defaultValue, Required.IGNORE);
	}

	public long getBasketServerTimeToLive(int defaultValue) {
		return getLong("BasketServer_TIME_TO_LIVE", defaultValue, Required.IGNORE);
	}

	public String getComparatorClassName() {
		return getProperty("BasketServer_COMPARATOR", null);
	}

	public String getValidatorClassName() {
		return getProperty("BasketServer_VALIDATOR", null);
	}

	public String getTradeDatabaseClassName() {
		return getProperty("TRADE_DATABASE_CLASS", "com.brirador.utils.db.JDBCServerAdapter");
	}

	public long getHealthMonitorPeriod(long defaultValue) {
		return getLong("HEALTH_MONITOR_PERIOD", defaultValue, Required.IGNORE);
	}

	public boolean acceptInboundOrders() {
		return getBoolean("ACCEPT_INBOUND_ORDERS", false);
	}

	/**
	 * True when the symbol is in the comma-separated ALLOW_ZERO_NEGATIVE_PRICE list.
	 */
	public boolean allowZeroNegativePrice(String symbol) {
		return isListed("ALLOW_ZERO_NEGATIVE_PRICE", symbol);
	}

	public boolean cacheIOIEnabled() {
		return getBoolean("CACHE_IOI", false);
	}

	/**
	 * True when the FIX message type is in the comma-separated DISABLE_MESSAGE_PUBLISH list.
	 */
	public boolean isMessagePublishDisabled(String msgType) {
		return isListed("DISABLE_MESSAGE_PUBLISH", msgType);
	}

	/**
	 * Whether the basket server writes its trade store to the flat files of a trade monitor: when
	 * it runs with one, TM_ENABLED or the one an HA primary embeds.
	 */
	public boolean isFlatFileOn() {
		// TM_ENABLED is read first; the process flag set through setIsTradeMonitor is checked only
		// when that setting is off.
		return getTradeMonitorEnabled() || isTradeMonitor();
	}

	public boolean isRmiSsl() {
		return getBoolean("RMI_SSL", false);
	}

	public String getSSLKeyStoreFile() {
		return getProperty("SSL_KEYSTORE_FILE", null);
	}

	public String getSSLKeyStorePassword() {
		return getProperty("SSL_KEYSTORE_PASSWORD", null);
	}

	// JMS: the JNDI provider and how the message cache is published (NONE, NOTIFYING or POLLING).

	public String getNamingProvider() {
		return getProperty("java.naming.provider.url", null);
	}

	public boolean isJMSCachePublishingModel_NONE() {
		// The three model checks read one key with NONE as default and compare ignoring case, so
		// "polling" counts as POLLING; a value that is none of the three makes all three false.
		return "NONE".equalsIgnoreCase(getProperty("JMS_CACHE_PUBLISHING_MODEL", "NONE"));
	}

	public boolean isJMSCachePublishingModel_NOTIFYING() {
		return "NOTIFYING".equalsIgnoreCase(getProperty("JMS_CACHE_PUBLISHING_MODEL", "NONE"));
	}

	public boolean isJMSCachePublishingModel_POLLING() {
		return "POLLING".equalsIgnoreCase(getProperty("JMS_CACHE_PUBLISHING_MODEL", "NONE"));
	}

	public long getJMSCachePublishingBufferTime(int defaultValue) {
		return getLong("JMS_CACHE_PUBLISHING_BUFFER_TIME", defaultValue, Required.IGNORE);
	}

	// High availability: a pair of servers electing a primary.

	public boolean isHA() {
		return getBoolean("HA", false);
	}

	public String getHAConnectIP() {
		return getProperty("HA_CONNECT_IP", null);
	}

	public int getHAConnectPort() {
		return getInteger("HA_CONNECT_PORT", 0);
	}

	public int getHAListenPort() {
		return getInteger("HA_LISTEN_PORT", 0);
	}

	public String getHAWellKnownIP() {
		return getProperty("HA_WELL_KNOWN_IP", null);
	}

	public long getHAHeartbeatDuration() {
		return getLong("HA_HEARTBEAT_DURATION", 1000, Required.IGNORE);
	}

	public long getHAHeartbeatsTimeout() {
		return getLong("HA_HEARTBEATS_TIMEOUT", 15000, Required.IGNORE);
	}

	public int getHAPingTimeout() {
		return getInteger("HA_PING_TIMEOUT", 5000);
	}

	// Trade monitor and the flat files of SQL it replays.

	public boolean getTradeMonitorEnabled() {
		return getBoolean("TM_ENABLED", false);
	}

	public String getTradeMonitorHost() {
		return getProperty("TM_HOST", "localhost");
	}

	public int getTradeMonitorPort() {
		return getInteger("TM_PORT", 2160);
	}

	public int getTradeMonitorPort2() {
		return getInteger("TM_PORT2", 2161);
	}

	public int getTradeMonitorShutdownPort(int defaultValue) {
		return getInteger("TM_SHUTDOWN_PORT", defaultValue);
	}

	public long getTradeMonitorHeartbeatDelay(int defaultValue) {
		return getLong("TM_HEARTBEAT_DELAY", defaultValue, Required.IGNORE);
	}

	public long getFlatFileDaysToLive() {
		return getLong("FLATFILE_DAYS_TO_LIVE", 7, Required.IGNORE);
	}

	public long getFlatFilePollDuration(int defaultValue) {
		return getLong("FLATFILE_POLL_DURATION", defaultValue, Required.IGNORE);
	}

	/**
	 * The settings whose keys start with LEVEL2_, handed to the level-2 quote server.
	 */
	public synchronized Properties getLevel2Properties() {
		// A new object on each call, filled under the lock; keys keep their LEVEL2_ prefix, and
		// later changes to either set do not reach the other.
		Properties level2 = new Properties();
		for (String key : properties.stringPropertyNames()) {
			// Case-sensitive, so a key starting with level2_ is not handed over.
			if (key.startsWith("LEVEL2_")) {
				level2.setProperty(key, properties.getProperty(key));
			}
		}
		return level2;
	}
}
