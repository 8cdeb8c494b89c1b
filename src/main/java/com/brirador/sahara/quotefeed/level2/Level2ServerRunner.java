/*
 * Starts a level 2 server from two arguments, a property file name and a server class name. It
 * loads the properties, sets up logging, then builds the server by reflection and starts it with
 * the level 2 properties.
 */
package com.brirador.sahara.quotefeed.level2;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

public class Level2ServerRunner {
	public static void main(String[] args) {
		if (args.length != 2 ) {
			System.out.println("wrong command syntax.");
			System.out.println("Usage: java -classpath [classpath] Level2ServerRunner [property file name] [level 2 server classname]");
			// Exits with -1 before any property file is read.
			System.exit(-1);
		}
	
		String fileName = args[0];
		try {
		PropertyFile.getInstance().init(fileName);
		PropertyFile p = PropertyFile.getInstance();
		
		//init loggin
		int logLevel = Integer.parseInt(p.getProperty("LOG_LEVEL", "3"));
		// Only the exact value "ON" turns stdout logging on, so "on" turns it off.
		boolean isLoggingToStdout = p.getProperty("STDOUT", "ON").equals("ON") ? true : false;
		Log.proplessInit(p.getRootDir("C:/PTS"), logLevel, isLoggingToStdout);
		
		// The class needs a public no-argument constructor and must extend AbstractLevel2Server;
		// any failure here only prints a stack trace.
		AbstractLevel2Server server = (AbstractLevel2Server) Class.forName(args[1]).newInstance();
		server.startUp(p.getLevel2Properties());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
