package com.brirador.basketserver;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * The SolarisSharedDriveManager is an implementation of the 
 * ISharedDriveManager, which is a facade for managing a 
 * shared drive.  The underlying file system for this 
 * implementation of the shared drive is SFS. 
 *
 */
public 
class SolarisSharedDriveManager extends DefaultSharedDriveManager {

    /**
     * The StreamGobbler consumes data from an InputStream.  It 
     * also searches the values consumed for test values.  The 
     * number of tests is variable.
     */
    private
    class StreamGobbler extends Thread {
        private InputStream is;
        private String name;
        private Pattern[] patterns;
        private boolean[] patternFound;
        
        StreamGobbler(InputStream is, String name, String ... regex) {
            this.is = is;
            this.name = name;
            
            if (regex != null) {
                this.patterns = new Pattern[regex.length];
                this.patternFound = new boolean[regex.length];
                
                for (int i = 0; i < regex.length; ++i)
                    this.patterns[i] = Pattern.compile(regex[i]);
            }
            
        }
        
        //Test the values that are read from the stream.
        public void run() {
            
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ( (line = br.readLine()) != null) {
                    Log.notice("SolarisSharedDriveManager.StreamGobbler", "run", "HA: " + name + line);
                    
                    if (patterns != null) {
                        for (int i = 0; i < patterns.length; ++i) {
                            if (patterns[i].matcher(line).find())
                                patternFound[i] = true;
                        }
                    }
                }
            } catch (Throwable t) {
            }
            
    }
        
        public boolean isPatternFound(int index) { return patternFound[index]; }
    }
    
    /** 
     * Looks up the property with <code>key</code>.  If the property 
     * is not found, a RuntimeException is thrown.
     *
     * @param key Key for looking up property to return.
     * @return value for key
     */
    private String getProperty(String key) {
        // Get the property from PropertyFile.  
        String value = PropertyFile.getInstance().getProperty(key);
        
        // If the property was null, it wasn't found in PropertyFile.
        if (value == null) {
            throw new RuntimeException("Missing property " + key + ".");
        }
        
        return value;
        
    }

    /**
     * According to the property files, this will be executed by the host
     * that is supposed to mount the file /sfs with the -o ha option.  The 
     * ha option will allow this host to mount /sfs with write access, but 
     * also with the ablility to failover.
     */
    public void executePrimaryMount() {    
        Log.notice("SolarisSharedDriveManager", "executePrimaryMount",
                   "HA: Attempting to obtain write access to the shared drive.");
        
        // This methods will be executed on the host that will 
        // have write access to the shared drive until a failover occurs
        // or the (hard) mount is cleared.
        final String driveVolume = getProperty("HA_SHARED_DRIVE_VOLUME");
        final String driveName = getProperty("HA_SHARED_DRIVE_NAME");
        final String statVFScommand = PropertyFile.getInstance().getRootDir() +
                                      File.separator + "bin" + File.separator + "statvfs /sfs"; 
    
        // Let's check to see whether this method is needed.
        if (testWriteAccess()) {
            // Return if we already have write access to the drive.
            return;
        }
        
        // It's possible that we might have SFS mounted as read-only.
        // It's possible that we might not have SFS mounted at all.
        // We will check by parsing the output from statvfs.
        // SFS will own the mount point if it happens to be mounted.
        for (;;) {
            StreamGobbler sg = executeCommand(statVFScommand, "sfs rw", "sfs ro");
            
            if (sg == null) {
                // We shouldn't ever reach here, but just in case
                // something goes wrong, let's try again.
                try {
                    Thread.sleep(5000);
                }catch (InterruptedException ie) {}
                continue;
            }
        
            // If SFS is not mounted at all
            if (!sg.isPatternFound(0) && !sg.isPatternFound(1)) {
                // We will mount SFS with HA, jcounters, verbose errors, and write access.
                executeCommand("sudo mount -F sfs" + " "   // Volume type = SFS
                                  + "-o server,verbose,jcounter,ha" + " "  // Options
                                  + driveVolume + " " 
                                  + driveName);
            } else if (sg.isPatternFound(1)) {
                // If SFS happens to be mounted as readonly, then we remount it with write access.
                executeCommand("sudo mount -F sfs" + " "   // Volume type = SFS
                                  + "-o remount,server,verbose,jcounter,ha" + " "  // Options
                                  + driveVolume + " " 
                                  + driveName);
            }
            
            if (testWriteAccess()) {
                // Return if we have been successful in mounting SFS with write access.
                return;
            }
            
            // If we were not able to get a valid mounts, we will try again
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {}
        }
    }
    
    /**
     * According to the property files, this will be executed by the host
     * that is supposed to mount the file /sfs with the individually without
     * the ha option.  This will allow this host to only read from the shared
     * file system, and the host that is supposed to be the primary/active 
     * host is allowed to write to it.
     */
    public void executeSecondaryMount() {    

        Log.notice("SolarisSharedDriveManager", "executeSecondaryMount", "Attempting to obtain read access to the shared drive.");
        final String driveVolume = getProperty("HA_SHARED_DRIVE_VOLUME");
        final String driveName = getProperty("HA_SHARED_DRIVE_NAME");
        final String statVFScommand = PropertyFile.getInstance().getRootDir() +
                                      File.separator + "bin" + File.separator + "statvfs /sfs"; 
    
        for (;;) {
            StreamGobbler sg = executeCommand(statVFScommand, "sfs rw", "sfs ro");
            
            if (sg == null) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {}
                continue;
            }
        
            if (!sg.isPatternFound(0) && !sg.isPatternFound(1)) {
                executeCommand("sudo mount -F sfs" + " "   // Volume type = SFS
                                  + "-o sclient,verbose" + " "  // Options
                                  + driveVolume + " " 
                                  + driveName);
                
            }
            
            if (testReadAccess()) {
                return;
            }
            
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {}
        }
    }
    
    /**
     * According to the property files, this will be executed by the host
     * that is supposed to be mounting the shared drive with write access. 
     * However, this should be executed when a host has either failed or is
     * unavilable.  So, this particular host will remount the shared drive
     * with write access.  
     */
    public void executeFailoverMount() {    
        // This methods will be executed on the host that will 
        // have write access to the shared drive until a failover occurs
        // or the (hard) mount is cleared.
        Log.notice("SolarisSharedDriveManager", "executeFailoverMount", "Attempting to obtain write access to the shared drive.");
        final String driveVolume = getProperty("HA_SHARED_DRIVE_VOLUME");
        final String driveName = getProperty("HA_SHARED_DRIVE_NAME");
        
        final String command =  "sudo mount -F sfs" + " "
                                     + "-o remount,server,verbose,jcounter,ha" + " "  // Options
                                     + driveVolume + " " 
                                     + driveName;
    
        while (true) {

            // Let's mount SFS.
            executeCommand(command);
            
            // If we were successful in mounting the shared drive,
            // then return; otherwise, let's mount it again.
            if (testWriteAccess()) {
                return;
            }
            
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {}
        }
    }
    
    /**
     * Executes commands that are needed for this implementation 
     * run properly.
     *
     * @param regex A list of string that is used to define the pattern
     *              that will be searched for. 
     */
    private StreamGobbler executeCommand(String command, String ... regex) {
        StreamGobbler gobbler = null;
        
        try {
            Log.notice("SolarisSharedDriveManager", "executeCommand", "HA: " + command);
            Process proc = Runtime.getRuntime().exec(command);
            
            // any output?
            gobbler = new StreamGobbler(proc.getInputStream(), "[OUT] ", regex);
            gobbler.start();
            
            // any error message?
new StreamGobbler(proc.getErrorStream(), "[ERR] ", regex).start();
            
            // Wait for the execution to finish before we continue.
            int result = proc.waitFor();
            // Make sure all output has been scanned before the results are read.
            gobbler.join();
            
            // Show the return value.
            Log.notice("SolarisSharedDriveManager", "executeCommand", "HA: Command returned: " + result);
            
        } catch (Throwable t) {
            Log.error("SolarisSharedDriveManager", "executeCommand", t);
        }
    
        
        return gobbler;
    }
    
    
}
