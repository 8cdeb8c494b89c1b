/*
 * Probes the configured flat-file directory for the HA mount steps. The primary and failover steps
 * test writing by creating a .tmp file and then deleting every .tmp file. The secondary step tests
 * reading by reading one byte of an .sql file. Each probe logs its outcome and returns true or
 * false, but the three interface methods discard that result.
 */
package com.brirador.basketserver;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;

public class DefaultSharedDriveManager implements ISharedDriveManager {

    protected boolean testWriteAccess() {
        String dir = PropertyFile.getInstance().getFlatFileDir();
        Log.notice("DefaultSharedDriveManager", "testWriteAccess", "HA: Testing write access to " + dir + ".");
        
        PrintStream ps = null;
        FileOutputStream fos = null;
        
        try {
            // The name is the current millisecond time, so two probes in the same millisecond
            // write to the same file.
            String tmp = dir + File.separator + System.currentTimeMillis() + ".tmp";
            fos = new FileOutputStream(tmp);
            ps = new PrintStream(fos);
            ps.println("write access test");
            ps.close();
            // If the directory cannot be listed, listFiles returns null and the loop throws; that
            // is caught below and reported as no write access.
            File[] tmpFiles = new File(dir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".tmp");
                }
            });
            // This deletes every .tmp file in the directory, not only the one just written, and
            // ignores the result of each delete.
            for (File file : tmpFiles) {
                file.delete();
            }
        } catch (Throwable t) {
            Log.notice("DefaultSharedDriveManager", "testWriteAccess", "HA: Write access unavailable.");
            return false;
        } finally {
            // closeQuietly ignores null and close errors; the PrintStream has already been closed
            // once when the write succeeded.
            IOUtils.closeQuietly(ps);
            IOUtils.closeQuietly(fos);
        }
        
        Log.notice("DefaultSharedDriveManager", "testWriteAccess", "HA: Write access available.");
        return true;
    }

    protected boolean testReadAccess() {
        String dir = PropertyFile.getInstance().getFlatFileDir();
        Log.notice("DefaultSharedDriveManager", "testReadAccess", "HA: Testing read access to " + dir + ".");
        
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        
        try {
            File dirObj = new File(dir);
            File[] files = dirObj.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".sql");
                }
            });
            // Only the first .sql file in the listing is read. With no .sql files, or an empty
            // first file, nothing is read and the method still reports access as available.
            if (files.length > 0 && files[0].length() > 0) {
                fis = new FileInputStream(files[0]);
                bis = new BufferedInputStream(fis);
                bis.read();
            }
        } catch (Throwable t) {
            Log.notice("DefaultSharedDriveManager", "testReadAccess", "HA: Read access unavailable.");
            return false;
        } finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(fis);
        }

        Log.notice("DefaultSharedDriveManager", "testReadAccess", "HA: Read access available.");
        return true;
    }

    @Override
    public void executePrimaryMount() {
        // testing of write access
        testWriteAccess();
    }

    @Override
    public void executeSecondaryMount() {
        // testing of read access
        testReadAccess();
    }

    @Override
    public void executeFailoverMount() {
        // testing of write access
        testWriteAccess();
    }

}
