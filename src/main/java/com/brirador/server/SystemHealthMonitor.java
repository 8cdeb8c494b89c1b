/*
 * A single shared monitor whose findings come either from a direct call to
 * getSystemHealthStatusMessageMap or from a timer that builds that map again on each tick and
 * hands it to the listener. The listener is the state shared between the setter and the timer
 * thread, so both reach it under the monitor's lock. Messages carry type 0 when all is well, 1
 * when use passes the warning level and 2 when the database check fails.
 */
package com.brirador.server;

import com.brirador.basketserver.SystemHealthStatusMessage;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks the health of this process: heap memory, disk space under ROOT and, when asked, the
 * database of the user session (DB_URL, DB_User, DB_Password). Each finding is a
 * SystemHealthStatusMessage keyed by what was checked: 1 memory, 2 disk, 3 database.
 */
public class SystemHealthMonitor {
	private static final String CLASSNAME = "SystemHealthMonitor";
	private static final SystemHealthMonitor INSTANCE = new SystemHealthMonitor();

	public static final int MEMORY = 1;
	public static final int DISK = 2;
	public static final int DATABASE = 3;

	/** Share of the heap, or of the disk, in use above which a warning is given. */
	private static final double WARNING_LEVEL = 0.9;

	private SystemHealthStatusListener listener;
	private Timer timer;

	private SystemHealthMonitor() {
	}

	public static SystemHealthMonitor getInstance() {
		return INSTANCE;
	}

	public synchronized void setSystemHealthStatusListener(SystemHealthStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Every period ms, checks and hands the findings to the listener.
	 */
	public synchronized void startSystemHealthMonitor(long period, final boolean checkDatabase, final int source) {
		// Starting again cancels the earlier timer, so only one schedule runs at a time.
		if (timer != null) {
			timer.cancel();
		}
		// A daemon thread, so the monitor alone does not keep the process alive.
		timer = new Timer("SystemHealthMonitor", true);
		timer.schedule(new TimerTask() {
			public void run() {
				SystemHealthStatusListener current;
				// The listener is read under the lock so that a change from another thread is
				// seen, and it is called outside the lock so a slow listener does not hold up
				// setSystemHealthStatusListener.
				synchronized (SystemHealthMonitor.this) {
					current = listener;
				}
				if (current != null) {
					current.statusUpdate(source, getSystemHealthStatusMessageMap(source, checkDatabase));
				}
			}
		}, period, period);
	}

	public Map getSystemHealthStatusMessageMap(int source, boolean checkDatabase) {
		Map<Integer, SystemHealthStatusMessage> map = new HashMap<Integer, SystemHealthStatusMessage>();

		Runtime runtime = Runtime.getRuntime();
		// Used heap over the maximum heap: with 950 MB in use of a 1000 MB maximum this gives
		// 0.95, above 0.9, so the message is type 1.
		double memoryUsed = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
		map.put(MEMORY, message(source, memoryUsed > WARNING_LEVEL ? 1 : 0,
				String.format("Memory: %d%% of %d MB in use.", Math.round(memoryUsed * 100), runtime.maxMemory() / 1048576)));

		File root = new File(PropertyFile.getInstance().getRootDir()).getAbsoluteFile();
		// getTotalSpace gives 0 when the path does not exist, so then no disk entry is made and
		// nothing is divided by zero.
		if (root.getTotalSpace() > 0) {
			// With 50 MB usable of 1000 MB, 1 - 0.05 = 0.95 is in use, which gives a warning.
			double diskUsed = 1 - (double) root.getUsableSpace() / root.getTotalSpace();
			map.put(DISK, message(source, diskUsed > WARNING_LEVEL ? 1 : 0,
					String.format("Disk: %d%% of %d MB in use at %s.", Math.round(diskUsed * 100), root.getTotalSpace() / 1048576, root)));
		}

		if (checkDatabase) {
			map.put(DATABASE, checkDatabase(source));
		}
		return map;
	}

	private SystemHealthStatusMessage checkDatabase(int source) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(System.getProperty("DB_URL"), System.getProperty("DB_User"), System.getProperty("DB_Password"));
			// isValid waits at most 5 seconds for the database to answer.
			if (connection.isValid(5)) {
				return message(source, 0, "Database connection OK.");
			}
			return message(source, 2, "Database connection not valid.");
		} catch (Exception e) {
			Log.warning(CLASSNAME, "checkDatabase", "Database check failed: " + e);
			return message(source, 2, "Database connection failed: " + e.getMessage());
		} finally {
			// A failure to close is ignored, so it cannot replace the result already chosen.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				// pass
			}
		}
	}

	private static SystemHealthStatusMessage message(int source, int type, String text) {
		SystemHealthStatusMessage message = new SystemHealthStatusMessage();
		message.setSource(source);
		message.setMessageType(type);
		message.setMessage(text);
		return message;
	}
}
