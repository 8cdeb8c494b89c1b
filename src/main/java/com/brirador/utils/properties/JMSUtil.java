/*
 * Runs the startup of an application server process. main hashes the login password, then calls
 * initLogin, which logs in, prepares the user session, loads the user properties, prunes old log
 * files and recreates deployment marker files beside each WAR file. main then opens the default
 * instance's database connection and passes the shared user ids to the trade database when one is
 * configured. The instances share one mutable connection holder that connectTradeDB replaces.
 * initLogin must run before getDefaultInstance, because prepareUserSession sets the DB_Password
 * property that the default instance reads.
 */
package com.brirador.utils.properties;

import com.brirador.utils.IDataSource;
import com.brirador.utils.Log;
import com.brirador.utils.db.ILoginSession;
import com.brirador.utils.db.SessionFactory;
import com.brirador.zclasses.UserProfile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.exception.InvalidUserError;
import com.aldavio.utils.db.connection.ConnectionDetails;
import com.aldavio.utils.db.connection.DirectDBConnectionUtil;
import com.aldavio.utils.db.connection.IDirectDBConnection;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * This class provides methods for performing miscellaneous operations related to
 * the use of JMS. 
 *
 */
public class JMSUtil {
	private static final DateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat(
	"MMDDHHmm");
	
	private String dbURL = null;
	private String dbUser = null;
	private String dbPassword = null;
	/**
	 * Holds a value only when the DB_TRADE_URL property is set; its nullness decides which path
	 * updateXMLFile takes.
	 */
	private String dbTradeURL = null;
	private String serverId = null;
	
	/**
	 * Opened by connect and replaced by connectTradeDB, so after updateSharedUserIds every later
	 * getConnection call on this instance reaches the trade database.
	 */
	private IDirectDBConnection directDBConnection = null;
	
	/**
	 * Volatile so getDefaultInstance can check it without a lock; the write happens inside the
	 * synchronized resetDefaultInstance.
	 */
	private static volatile JMSUtil defaultInstance = null;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;
	
	/**
	 * Constructor for the JMSUtil object.
	 */
	private JMSUtil(String dbURL, String dbUser, String dbPassword){
		this.dbURL = dbURL;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		//TradrDS
		if (System.getProperty("DB_TRADE_URL") != null) {
	        dbTradeURL = System.getProperty("DB_TRADE_URL");
	        serverId = System.getProperty("server");
		}
	}
	
	/**
	 * Each call builds a new instance and connects it before returning, so the caller never gets
	 * an unconnected object.
	 */
	public static JMSUtil getInstance(String dbURL, String dbUser, String dbPassword) throws SQLException{
		JMSUtil jmsUtil = new JMSUtil(dbURL, dbUser, dbPassword);
		jmsUtil.connect();
		
		return jmsUtil;
	}
	
	public static JMSUtil getDefaultInstance() throws SQLException{
		// Builds the shared instance lazily on first use; later calls return the same object.
		if( defaultInstance==null ) {
			resetDefaultInstance();
		}
		return defaultInstance;
	}
	
	//don't confuse this method with getDefaultInstance().  This actually establishes 
	//the SQL connection to the database!
	private static synchronized void resetDefaultInstance() throws SQLException {
		// The properties are read when this runs, not at class load, so DB_Password must already
		// hold the value set by prepareUserSession.
		String dbURL = System.getProperty("DB_URL");
		String dbUser = System.getProperty("DB_User");
		String dbPassword = System.getProperty("DB_Password");
		defaultInstance = getInstance(dbURL, dbUser, dbPassword);
	}
	
	//opens the direct database connection
	private void connect() throws SQLException {
		try {
			ConnectionDetails connectionDetails = new ConnectionDetails(dbURL, dbUser, dbPassword);
			directDBConnection = DirectDBConnectionUtil.getDBConnection(connectionDetails);
		} catch (Exception e) {
			// Any failure from the connection utility is rethrown as an SQLException that keeps
			// the original as its cause.
			throw new SQLException(e.getMessage(), e);
		}
	}
	
	//TradrDS
	private void connectTradeDB() throws SQLException {
		// Reuses the main database user and password against the trade URL and overwrites the
		// current connection holder.
		ConnectionDetails connectionDetails = new ConnectionDetails(dbTradeURL, dbUser, dbPassword);
		directDBConnection = DirectDBConnectionUtil.getDBConnection(connectionDetails);
	}
	
	private Connection getConnection() throws SQLException {
		// Each caller closes the returned connection in its own finally block.
		return directDBConnection.getConnection();
	}
	
	/**
	 * Reads the shared user ids and, when a trade database is configured,
	 * stores the ids that are not server entries there.
	 *
	 * @throws Throwable if reading or storing the user ids fails
	 */
	public void updateXMLFile() throws Throwable {
		java.lang.String[] sharedUseridArray=null;
		ArrayList<String> list= new ArrayList<String>(); 

		System.out.println("Tradr URL ="+dbTradeURL);
		// Without a trade database the ids come from a plain query; with one they come from a
		// stored function filtered by server id.
		if(dbTradeURL==null) {
			sharedUseridArray=getSharedUserids();
		}	else {
			System.out.println("Calling GET SHARED USERS Procedure!!");
			sharedUseridArray=getSharedUserids(serverId);
		}
		
		// Both readers append "server", "server0" and "server1", and this loop drops every id
		// starting with "server", including any real id with that prefix. Example: alice, server,
		// server0, server1 gives only alice.
		for(int i=0; i < sharedUseridArray.length; i++) {
			System.out.println("sharedUseridArray[] "+sharedUseridArray[i]);
			if(!sharedUseridArray[i].startsWith("server"))
				list.add(sharedUseridArray[i]);		
		}
		
		// Storing happens only for a trade database; a false result from updateSharedUserIds
		// becomes an SQLException.
		if(dbTradeURL!=null && !updateSharedUserIds(serverId,(String[]) list.toArray(new String[list.size()])))
			throw new SQLException("ADDSHAREDUSERS did not store the shared user ids");
    	
	   }
	
	/**
	 * DISTINCT keeps database duplicates out; an empty table still yields the three appended
	 * server entries.
	 */
	public synchronized String[] getSharedUserids() throws Throwable{
        Connection conn= null;
        PreparedStatement ps= null;
        ResultSet rs = null;
        String[] sharedUserIds= new String[0];
        try {
        	String sql = "SELECT DISTINCT shareduserid FROM sharedbasketusers";
        	conn=getConnection();	        
	        ps=conn.prepareStatement(sql);
	        rs = ps.executeQuery();
	        
	        ArrayList list = new ArrayList();            
	        
	        while(rs.next()) {
	            list.add(rs.getString(1));
	        }
	        list.add("server");
	        list.add("server0");
	        list.add("server1");
	        sharedUserIds = (String[]) list.toArray(new String[list.size()]);
		    	        
	    } finally {
	        // Each close has its own try so that one failing close does not skip the others; close
	        // errors are ignored.
	        try{ if(rs!=null)rs.close();}catch(Exception e){}
	        try{ if(ps!=null)ps.close();}catch(Exception e){}
	        try{ if(conn!=null)conn.close();}catch(Exception e){}
	    }
	    return sharedUserIds;
	} 
	
	/**
	 * Switches this instance to the trade database before calling ADDSHAREDUSERS. Returns true
	 * only after a commit; an SQLException is logged and turned into false.
	 */
	public synchronized boolean updateSharedUserIds(String serverId, String[] sharedUserIds) {
		CallableStatement cs= null;
        Connection conn= null;
        try {	
        	connectTradeDB();
            conn = getConnection();
            // Auto-commit is off, so the procedure's changes persist only through the explicit
            // commit below.
            conn.setAutoCommit(false);
    		// Looks up the USERID_VARRAY type on the connection by name, so the ids can be passed
    		// as that database collection type.
    		ArrayDescriptor desc = ArrayDescriptor.createDescriptor("USERID_VARRAY", conn);
    		ARRAY usersArray = new ARRAY(desc, conn, sharedUserIds);
    		System.out.println("Calling ADDSHAREDUSERS Procedure!!");
    		cs = conn.prepareCall("{call ADDSHAREDUSERS(?,?)}");
    		// A null server id and an empty one are both sent as SQL NULL.
    		if (serverId != null && !"".equals(serverId)) {
    			cs.setString(1, serverId);
    		} else {
    			cs.setNull(1, Types.VARCHAR);
    		}
    		if (sharedUserIds != null) {
    			cs.setArray(2, usersArray);
    		} else {
    			cs.setNull(2, Types.ARRAY, "USERID_VARRAY");
    		}
    		cs.execute();
    		conn.commit();
            return true;
        } catch (SQLException e) {
        	Log.logException(5, e);
            return false;
        } finally {
	        try{ if(cs!=null)cs.close(); }catch(Exception e){}
	        try{ if(conn!=null)conn.close(); }catch(Exception e){}
	    }	
	}
	
	/**
	 * On the first call it uses the connection opened by connect; after updateSharedUserIds it
	 * reads from the trade database instead. Returns the ids from the cursor followed by the three
	 * server entries.
	 */
	public synchronized String[] getSharedUserids(String serverId) throws Throwable {
		Connection conn= null;
		String[] sharedUserIds = new String[0];
		CallableStatement cs= null;
	    ResultSet rs = null;
	    try {
	    	System.out.println("Calling GETSHAREDUSERS Procedure!!");
            conn=getConnection();
	        // The anonymous block assigns the function's result to parameter 1, registered as a
	        // cursor, which getObject(1) then returns as a ResultSet.
	        cs = conn.prepareCall("begin ? := GETSHAREDUSERS(?); end;");
	        cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
	        if (serverId != null && !"".equals(serverId)) {
		        cs.setString(2, serverId);
	        } else {
	        	cs.setNull(2, Types.VARCHAR);
	        }
	        cs.execute();
	        rs = (ResultSet) cs.getObject(1);
	        
	        ArrayList list = new ArrayList();            
	        
	        while(rs.next()) {
	            list.add(rs.getString(1));
	        }
	        list.add("server");
	        list.add("server0");
	        list.add("server1");
	        
	        sharedUserIds = (String[]) list.toArray(new String[list.size()]);
	        
	    } finally {
	        try{ if(rs!=null)rs.close();}catch(Exception e){}
	        try{ if(cs!=null)cs.close();}catch(Exception e){}
	        try{ if(conn!=null)conn.close();}catch(Exception e){}
	    }
	    return sharedUserIds;
	}
	

    /**
     * Logs in with the DB_LoginUser credentials, which are separate from DB_User. A null profile
     * aborts startup. The profile's properties must be loaded before removeOldLogs, which reads
     * the retention period from them.
     */
    private static void initLogin() throws Exception {
        String dbDriver = System.getProperty("DB_Driver");
        String dbURL = System.getProperty("DB_URL");
        String dbUser = System.getProperty("DB_LoginUser");
        String dbPassword = System.getProperty("DB_LoginPassword");
        SessionFactory.initLoginSession(dbDriver, dbURL, dbUser, dbPassword);
        ILoginSession loginSession = SessionFactory.getLoginSession();
        // AS_Password already holds the hash that main put there, not the plain text.
        UserProfile up = loginSession.login(System.getProperty("AS_User"), System.getProperty("AS_Password"));
        if (up == null) {
            throw new InvalidUserException(InvalidUserError.invalid_user_or_password_error);
        }
        Log.info(JMSUtil.class.getName(), "initLogin new", up.toString());
        prepareUserSession(up);
        PropertyFile.getInstance().init(up.getUserProperties());

        removeOldLogs();
        createMarkerFiles();
    }

    /*
     * Create a .dodeploy marker file beside each WAR file in the library so that the application server
     * deploys the WAR files.
     */
    private static void createMarkerFiles() {
        String path = System.getProperty("jboss.root.dir") + File.separator + "lib";
        File aldavioLibDir = new File(path);
        if (aldavioLibDir.exists()) {
            // Remove marker files left in the library before creating new ones.
            deleteMarkerFiles(aldavioLibDir);

            // Lists only names ending in ".war", so each WAR gets a sibling named like
            // app.war.dodeploy.
            File[] warFiles = aldavioLibDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File aldavioLibDir, String name) {
                    return name.endsWith(".war");
                }
            });

            // listFiles returns null when the directory cannot be read, so nothing is created
            // then.
            if (warFiles != null) {
                for (File file : warFiles) {
                    String doDeployMakerFile = file.getAbsolutePath() + ".dodeploy";
                    File markerFile = new File(doDeployMakerFile);
                    try {
                        // An existing marker makes createNewFile return false, which is ignored;
                        // an IOException ends the process with status 1.
                        markerFile.createNewFile();
                    } catch (IOException e) {
                        Log.error("JMSUtil", "createMarkerFiles()", "Unable to create marker file : "
                                + doDeployMakerFile, e);
                        System.exit(1);
                    }
                }
            }
        }
    }

    /*
     * Delete the marker files if Jboss app server already created them.
     */
    private static void deleteMarkerFiles(File aldavioLibDir) {
        // Matches every deployment-state suffix; for example app.war.deployed and app.war.failed
        // match, while app.war does not.
        File[] markerFiles = aldavioLibDir.listFiles(new FilenameFilter() {
            // Only base names made of the characters in the class (letters, digits, '|', '_', '.',
            // '-') match.
            private Pattern pattern = Pattern.compile("[a-z|A-Z|0-9_.-]*[.]war[.]((dodeploy|skipdeploy|isdeploying|deployed|failed|isundeploying|undeployed|pending))");

            @Override
            public boolean accept(File aldavioLibDir, String name) {
                // getName strips any path part before matching.
                return pattern.matcher(new File(name).getName()).matches();
            }
        });

        if (markerFiles != null) {
            for (File file : markerFiles) {
                Log.notice("JMSUtil", "deleteMarkerFiles(File)", "Deleting marker file : " + file.getAbsolutePath());
                // The result of delete is not checked, so a marker that cannot be removed stays in
                // place.
                file.delete();
            }
        }
    }

    private static void prepareUserSession(UserProfile up) throws Exception {
        String dbPassword = up.getDbPassword();
        // Publishes the profile's password so that resetDefaultInstance later connects with it.
        System.setProperty("DB_Password", dbPassword);
        SessionFactory.initUserSession(System.getProperty("DB_Driver"), System.getProperty("DB_URL"), System
                .getProperty("DB_User"), dbPassword);
        IDataSource userSession = SessionFactory.getUserSession();
        try {
            // An InvalidUserException here is only logged, so startup continues.
            userSession.prepareUserProfile(up);
        } catch (InvalidUserException iue) {
            Log.logException(5, iue);
        }
    }

    /**
     * Remove old logs on the server. Delete all logs over <log.daysToLive> days old.
     */

    private static void removeOldLogs() {
        String aldavioRoot = System.getProperty("jboss.root.dir");
        File jbossServerLogsDir = new File(aldavioRoot + File.separator + "bin" + File.separator + "jboss"
                + File.separator + "standalone" + File.separator + "log");
        File appserverLogsDir = new File(aldavioRoot + File.separator + "data" + File.separator + "logs"
                + File.separator + "appserver");

        int daysToLive =PropertyFile.getInstance().getLogDaysToLive();
        // daysToLive is widened to long before the product; for example 7 gives 604,800,000 ms.
        final long MAX_DURATION =  daysToLive * MILLISECONDS_PER_DAY;
        final long CURRENT_TIME = System.currentTimeMillis();
        List<File> directories = new ArrayList<File>();
        directories.add(jbossServerLogsDir);
        directories.add(appserverLogsDir);

        for(File directory : directories) {
            try {
                if(directory.exists()) {
                    File[] expiredFiles = directory.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            // Keeps entries whose age is at least the limit; a limit of 0 matches
                            // every entry not modified in the future.
                            return (CURRENT_TIME - f.lastModified()) >= MAX_DURATION;
                        }
                    });

                    // Remove files in reverse order.
                    for (int i = expiredFiles.length - 1; i >=0; i--) {
                        // The return value of delete is not checked, so an entry that cannot be
                        // removed stays in place.
                        expiredFiles[i].delete();
                    }
                }
            }
            catch (Exception e) {
                // A failure in one directory is logged and the loop moves on to the next.
                Log.error("JMSUtil", "removeOldLogs()", "Failed to delete logs at " + directory.toString(), e);
            }
        }
    }
	
	public static void main(String[] args) {
		try {
	        Log.notice(JMSUtil.class.getSimpleName(), "main", "System Timezone is: " + 
	        		TimeZone.getDefault().getDisplayName() + " (" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + ")");

			// The password is replaced by the hex hash of the user name joined with the password
			// before initLogin reads it.
			String asUser = System.getProperty("AS_User");
	        String asPswd = System.getProperty("AS_Password");
	        String password = AldavioPasswordService.hashAndHex(asUser + asPswd);
	        System.setProperty("AS_Password", password);
	        // The process code is set before login so initLogin runs as the application server
	        // process.
	        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.APP_SERVER);
	        initLogin();
	        JMSUtil.getDefaultInstance().updateXMLFile();
	    } catch (Throwable t) {
	        Log.logException(5, t);
	        // Any failure in startup is logged and ends the process with status 1.
	        System.exit(1);
	    }
	}
	

}
