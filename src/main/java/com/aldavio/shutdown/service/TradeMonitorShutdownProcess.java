/*
 * Lets an authorized client stop the Trade Monitor JVM, but first checks that the flat SQL file on
 * disk matches the file pointer stored in the database. shutdown validates the client, then runs
 * validateFlatFileStatus, which builds a Poller around FlatFileStatusPollable. That pollable reads
 * the first FLATFILETBL row and compares the named file's length with the stored pointer,
 * answering true when they match and null when they do not. Depending on ABORT_TM_SHUTDOWN, a
 * mismatch either returns an error string or is ignored. The JVM exits one second after a null
 * result is returned.
 */
package com.aldavio.shutdown.service;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.Pollable;
import com.aldavio.library.util.Poller;
import com.aldavio.shutdown.util.ShutDownConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TradeMonitorShutdownProcess extends AbstractShutdownProcess {

	public TradeMonitorShutdownProcess() {
	}

	@Override
	public String shutdown() throws Exception {
		// null signals success to the caller; any non-null value is an error message for the
		// client.
		String returnMessage = null;
		Log.notice(this.getClass().getName(), "shutdown", "Recieved Signal to shutdown Trade Monitor");
		/**
		 * client is first validated.
		 * If invalid client, the the process is aborted.
		 * **/
		if (!isClientAllowed()) {
			returnMessage = "CLient is not Authorized to Intiate Shutdown Process ";
			Log.notice(this.getClass().getName(), "shutdown", returnMessage);
		} else {

			Log.notice(this.getClass().getName(), "shutdown",
					"Validating Flat File synchronization ....");
			/**
			 * method 'validateFlatFileStatus'.
			 * It retruns the satus of synchronization between disck SQL file and Flat File Pointer on DB.
			 * returns false on no sync , otherwise returns true
			 * **/
			try{
			// If the property is absent, the shutdown is aborted whenever the files are out of
			// sync.
			boolean abortTMShutdownIfFlatFileNotInSync = PropertyFile.getInstance().getBoolean("ABORT_TM_SHUTDOWN", true);
			// validateFlatFileStatus runs first, with all its polling, even when the flag is
			// false; the flag only decides whether a failed check blocks the shutdown.
			if (!validateFlatFileStatus() && abortTMShutdownIfFlatFileNotInSync) {
					Log.notice("TradeMonitorShutdownProcess", "shutdown",
							"Flat file is not in sync with database , TM shutdown aborted.. ");
					returnMessage = "Flat File Not In Sync With Database..TradeMonitor ShutDown Aborted";
					return returnMessage;
			}
			}catch(Exception e){
				// Any exception here, such as a non-numeric polling property, returns a message
				// instead of exiting.
				Log.error(this.getClass().getName(), "shutdown",
						"Failed Syncing flat files due to exception : "+e.getMessage(),e);
				returnMessage = "Failed Syncing flat files due to exception : "+e.getMessage();
				return returnMessage;
			}
			/** Trade Monitor shutedown begins here **/

			new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
					} catch (InterruptedException ie) {
					}
					Log.notice(getClass().getName(), "shutdown",
							"Shutting down Trade Monitor...");
					// Ends the whole JVM; by now shutdown has already returned null to the caller.
					System.exit(0);
				}
			}.start();
		}
		return returnMessage;
	}

	/**
	 * Returns true if the flat file pointer in the DB is in sync with the SQL file
	 * on disk, false otherwise.
	 * */
	private boolean validateFlatFileStatus() throws Exception {
		// The defaults are 5 and 300. Values are trimmed before parsing, and a
		// NumberFormatException propagates to shutdown's catch.
		int pollingInterval = Integer.parseInt(PropertyFile.getInstance()
				.getString(ShutDownConstants.ShutDownConstant.POLLING_INTERVAL.toString(), "5").trim());
		int flatFileMonitorTimeout = Integer.parseInt(PropertyFile.getInstance()
				.getString(ShutDownConstants.ShutDownConstant.FLAT_FILE_MONITOR_TIME_OUT.toString(), "300").trim());
		// The third argument is timeout divided by interval using integer division: 300/5 gives 60
		// and 7/5 gives 1. An interval of 0 throws ArithmeticException, which shutdown turns into
		// an error message.
		Poller poller = new Poller(new FlatFileStatusPollable(), pollingInterval,
				flatFileMonitorTimeout / pollingInterval);

		Object returned = null;
		try {
			returned = poller.poll();
		} catch (Exception e) {
			// A failure while polling counts as out of sync, so with ABORT_TM_SHUTDOWN true it
			// blocks the shutdown.
			Log.error("TradeMonitorShutdownProcess", "validateFlatFileStatus", "Validation of flat file status failed",
					e);
			return false;
		}

		Log.notice("TradeMonitorShutdownProcess", "validateFlatFileStatus", "Validation of Flat File status passed.");
		// Only Boolean.TRUE passes. A null result means the file and pointer differed, and any
		// other value is logged as unexpected.
		if (Boolean.TRUE.equals(returned))
			return true;
		if (returned != null) {
			Log.notice("TradeMonitorShutdownProcess", "validateFlatFileStatus",
					"Validation of Flat File status failed. Reason : "
							+ "validateFlatFileStatus returned unexpected value : " + returned);
		} else {
			Log.notice("TradeMonitorShutdownProcess", "validateFlatFileStatus",
					"Validation of Flat File status failed. Reason : " + "Flat File Pointer in DB not in sync with sql File.");
		}

		return false;
	}

	/*
	 * Class to poll File Status
	 */
	private class FlatFileStatusPollable implements Pollable {

		/**
		 * The connection is opened once in init and shared by every poll until cleanup closes it.
		 */
		private Connection connection;

		public FlatFileStatusPollable() {
		}

		public void init() throws Exception {
			// getFlatFileStatus uses this field directly, so init must run before poll.
			connection = getDatabaseConnection();
		}

		public Object poll() throws Exception {
			FlatFileData flatFileData = getFlatFileStatus();
			// An empty table counts as in sync, which lets the shutdown go ahead.
			if (flatFileData == null)
			{
				Log.notice("FlatFileStatusPollable", "poll", "No Flat File Pointer available in DB");
				return true; // Nothing to display
			}
			File flatFileSqlFile = new File(flatFileData.getFileName());
			// A missing SQL file also counts as in sync.
			if (!flatFileSqlFile.exists())
			{
				Log.notice("FlatFileStatusPollable", "poll", "flatFileSqlFile : " + flatFileSqlFile + " doesn't exist");
				return true; // Nothing to display
			}
			Log.notice("FlatFileStatusPollable", "poll",
					"Flat File : " + flatFileSqlFile.length() + ", DB File Pointer " + flatFileData.getFilePointer());
			// The pointer string is parsed as a long, so a null or non-numeric pointer throws
			// NumberFormatException. For example, a 2048-byte file with pointer "2048" returns
			// true, while pointer "1024" returns null.
			if (flatFileSqlFile.length() == Long.valueOf(flatFileData.getFilePointer()).longValue())
			{
				return true;
			}
			else
				return null;
		}

		public void cleanup() throws Exception {
			// Setting the field back to null makes a repeated cleanup do nothing and lets a later
			// init reconnect.
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}

		private Connection getDatabaseConnection() throws Exception {
			if (connection == null) {
				try {
					Log.notice("TradeMonitorShutdownProcess", "getDatabaseConnection", "Connecting to database..");
					String connectionString = PropertyFile.getInstance().getString("TradeDB");
					String userName = PropertyFile.getInstance().getString("TradeDBUsr");
					String password = PropertyFile.getInstance().getString("TradeDBPwd");
					connection = DriverManager.getConnection(connectionString, userName, password);
				} catch (Exception e) {
					Log.error("FlatFileStatusPollable", "getDatabaseConnection", "Problem connecting to the database",
							e);
					// The original exception is only logged; the caller gets a new SQLException
					// that carries just its message.
					throw new SQLException("Database connection failed. " + e.getMessage());
				}
			}
			return connection;
		}

		/**
		 * Get the Flat file status
		 * */
		private FlatFileData getFlatFileStatus() throws Exception {
			final String QUERY = "select FILENAME, FILEPOINTER, LASTMODIFIED FROM FLATFILETBL";
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = connection.createStatement();
				rs = stmt.executeQuery(QUERY);
				// Only the first row is read, and any further rows are ignored.
				if (!rs.next()) {
					return null;
				}
				String fileName = rs.getString("FILENAME");
				String filePointer = rs.getString("FILEPOINTER");
				String lastModied = rs.getString("LASTMODIFIED");
				return new FlatFileData(fileName, filePointer, lastModied);
			} catch (Exception e) {
				Log.error("FlatFileStatusPollable", "getFlatFileStatus", e.getMessage(), e);
				throw e;
			} finally {
				// The result set and statement are closed one after the other, and close failures
				// are only logged so they cannot hide the query's own result or exception.
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						Log.error("FlatFileStatusPollable", "getFlatFileStatus", e.getMessage(), e);
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
						Log.error("FlatFileStatusPollable", "getFlatFileStatus", e.getMessage(), e);
					}
				}
			}
		}
	}

	private static class FlatFileData {
		private String fileName;
		private String filePointer;

		public FlatFileData(String fileName, String filePointer, String lastModified) {
			this.fileName = fileName;
			this.filePointer = filePointer;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFilePointer() {
			return filePointer;
		}
	}
}
