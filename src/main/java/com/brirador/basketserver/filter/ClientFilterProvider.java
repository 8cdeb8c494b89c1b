/*
 * Chooses and holds the process-wide IClientFilter. It first picks one from the "/Global Filter"
 * configuration and then lets a compiled filter source from a deposit directory replace it. The
 * first call to getClientFilter builds the singleton, which runs reload and registers a config
 * listener that calls reload again whenever that config is saved. The same call then starts a
 * one-shot daemon thread that compiles and loads the newest .java file from the deposit directory.
 * loadFilter writes, compiles and installs new source at runtime. Both code paths swap the filter
 * while holding the class lock, and they store null when every formula is an empty string.
 */
package com.brirador.basketserver.filter;

import com.brirador.basketserver.ServerSideProcessor;
import com.brirador.utils.DynamicClassLoader;
import com.brirador.utils.DynamicCompiler;
import com.brirador.utils.Log;
import com.brirador.utils.Util;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ClientFilterProvider {
    public static final String CLASS_NAME = "ClientFilterProvider";
    public static final String VERSION = "20161116113802001";
    
    static {
        if(Log.isLogDebug())Log.info(CLASS_NAME, "static", "VERSION={0}", new Object[] { VERSION });
    }

    /**
     * This field is volatile so that getClientFilter and other readers see the latest assignment
     * from reload, the monitor thread or loadFilter without taking a lock; null means no
     * filtering.
     */
    private volatile IClientFilter clientFilter;

    /**
     * This is created lazily inside the synchronized getClientFilter, and loadFilter relies on
     * that same call to make sure it exists.
     */
    private static ClientFilterProvider singleton;

    private static final String EMPTY_STRING = "";
    private static String filterDir;
    private static String SUB_DIR ;
    private static String targetDir ;
    private static String dir ;
    static {
    	filterDir = Util.getFiltersDirectory() + File.separator;
    	SUB_DIR = "jms";
    	targetDir = filterDir + "server";
    	dir = targetDir + File.separator + SUB_DIR;
    }
    /**
     * The listener is registered before the first reload, so a save that happens during
     * construction still triggers a reload; if registration fails, only the initial reload takes
     * effect.
     */
    private ClientFilterProvider() {
        try {
            ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(new ConfigListenerAdapter() {

                private static final long serialVersionUID = 20111213170745000L;

                public void configSaved(SaveConfigEvent pEvent) {
                    for (final Config config : pEvent.getConfigs()) {
                        final String key = config.getKey();

                        // A single save may carry several configs, and one reload is enough once
                        // the "/Global Filter" key appears.
                        if ("/Global Filter".equals(key)) {
                            reload();
                            break;
                        }
                    }
                }
            });
        }
        catch (Exception pException) {
            if (Log.isLogWarning()) {
                Log.warning(CLASS_NAME, "GroupFilter()", "Unable to add config listener!", pException);
            }
        }

        // If the config cannot be read, reload falls back to "No Filtering" and the filter stays
        // null.
        reload();
    }

    protected void reload() {
        final String functionName = "reload";
        final String functionSignature = functionName + "()";
        String filterString = "No Filtering";

        try {
            // Load the filter config.
            final Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Global Filter");

            if (!configs.isEmpty()) {
                // Only the first config in the set is used, and its "Filter Implementation" child
                // value becomes the selector string.
                filterString = ObjectUtils.toString(configs.iterator().next().getChild("Filter Implementation").getValue());
            }
            else {
                if (Log.isLogNotice()) {
                    Log.notice(CLASS_NAME, functionSignature, "Global Filter Config not found!");
                }
            }
        }
        catch (Exception pException) {
            if (Log.isLogWarning()) {
                Log.warning(CLASS_NAME, functionSignature, "Unable to get config!", pException);
            }
        }
        if (Log.isLogInfo()) {
            Log.info(CLASS_NAME, functionSignature, "filterString={0}", new Object[] { filterString });
        }

        // Set the filter member according to what we have.
        if ("Group Filtering".equals(filterString)) {
            clientFilter = new GroupFilter();
        }
        else {
            // Any other non-blank value names a filter class; otherwise no filter is used.
            if (!"No Filtering".equals(filterString) && StringUtils.isNotBlank(filterString)) {
                try {
                    clientFilter = (IClientFilter) Class.forName(filterString).newInstance();
                    return;
                }
                catch (Exception pException) {
                    Log.error(CLASS_NAME, functionSignature, "Problem creating clientfilter, using defaultClientFilter instead.", pException);
                }
            }
            // This is reached for "No Filtering", for a blank value, and when the named class
            // cannot be instantiated or cast.
            clientFilter = null;
        }
    }

    /**
     * This is synchronized on the class, so only one singleton and one monitor thread are ever
     * created. The method is reentrant when called from loadFilter, which already holds the same
     * lock.
     */
    public static synchronized IClientFilter getClientFilter() {
        if (singleton == null) {
            singleton = new ClientFilterProvider();
            // The thread starts after the constructor's reload, so a deposited filter it loads
            // overrides the configured choice.
            Thread t = singleton.new FilterMonitorThread();
            t.setDaemon(true);
            t.start();
        }
        return singleton.clientFilter;
    }
    /**
     * Runs once, not in a loop: it installs only the most recently modified source file present
     * when it starts.
     */
    private class FilterMonitorThread extends Thread{

		private String filterDir = Util.getFiltersDirectory() + File.separator;
		
		public void run(){
			final File depositDir = new File(dir);
			File[] files = depositDir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					if (f.getName().endsWith(".java")) {
						return true;
					}
					return false;
				}
			});
			if (files != null && files.length > 0){
				// Sorts the files in ascending order of modification time, so the last element is
				// the newest file.
				Arrays.sort(files, new Comparator() {
					public int compare(Object o1, Object o2) {
						File f1 = (File)o1;
						File f2 = (File)o2;
						long diff = f1.lastModified() - f2.lastModified(); 
						if(diff < 0){
							return -1;
						}
						if(diff > 0 ){
							return 1;
						}
						return 0;
					}
					
				});
				// For example, <dir>/MyFilter.java gives the class name jms.MyFilter and the class
				// file <dir>/MyFilter.class.
				File f = files[files.length-1];
				String[] strs = f.getName().split("\\.");
				String className = "jms." + strs[0];
				strs = f.getPath().split("\\.");
				// A missing class file reports a modification time of 0, which forces compilation.
				File classFile = new File(strs[0] + ".class");
				try {
					// recompile the latest source when its class file is older or missing
					if(classFile.lastModified() < f.lastModified()){
						String errMsg = DynamicCompiler.compile(f.getPath(), DynamicCompiler.getClasspath(),targetDir);
						if (errMsg != null) {
							throw new RuntimeException(errMsg);
						}
					}
					// Loading happens even when no compilation was needed, which reuses a class
					// file that is already up to date.
					Class c = DynamicClassLoader.loadClass(className,  targetDir);
					synchronized (ClientFilterProvider.class) {
						IClientFilter filter = (IClientFilter) c.newInstance();
						// A filter whose three formulas are all empty strings is stored as null,
						// which means no filtering.
						if (EMPTY_STRING.equals(filter.getBasketFormula()) && 
							EMPTY_STRING.equals(filter.getOutboundFormula()) && 
							EMPTY_STRING.equals(filter.getInboundFormula()) ) {
							filter = null;
						}
						clientFilter = filter;
					}
					Log.info("ClientFilterMonitorThread" , "<run>", f+ "  is loaded");
				} catch (Exception e) {
					Log.error("ClientFilterMonitorThread" , "<run>", f+ " cannot be loaded", e);
				}
			}

		}
	}

    private void pause() {
    	try {
    		System.out.println("pause");
    		System.in.read();
    	} catch(Exception e){
    		
    	}
    }
    
	/**
	 * Writes the source to the deposit directory, compiles it into targetDir, loads class
	 * jms.<name before first dot>, and installs it. Compile errors and failures while writing or
	 * instantiating are thrown to the caller.
	 */
	public static void loadFilter(String fileName, String source) throws Exception {
		File depositDir = new File(dir + File.separator);
		if (!depositDir.exists()) {
			boolean bool = depositDir.mkdirs();
			if (!bool) {	
				throw new RuntimeException("unable to create " + depositDir);
			}
		}

		File f = new File(dir + File.separator + fileName);
		// Comparing canonical paths rejects names that resolve outside the deposit directory, such
		// as "../X.java", before anything is written.
		String basePath = depositDir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(basePath)) {
			throw new IllegalArgumentException("invalid filter file name " + fileName);
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(f);
			// The bytes use the platform default charset.
			os.write(source.getBytes());
			os.flush();
			
			// Compilation happens before the stream is closed in finally, so the flush above is
			// what makes the full source visible to the compiler.
			String errMsg = DynamicCompiler.compile(f.getPath(),DynamicCompiler.getClasspath(), targetDir);
			if (errMsg != null) {
				throw new RuntimeException(errMsg);
			}
	
			String[] strs = f.getName().split("\\.");
			String className = "jms." + strs[0];
			Class c = DynamicClassLoader.loadClass(className, targetDir);
			// A refresh failure is only logged and does not stop the new filter from being
			// installed.
			try {
				ServerSideProcessor.getInstance().refresh();
			}catch(Exception e){
				Log.error(CLASS_NAME, "loadFilter:refresh", e);
			}
			// getClientFilter is called first so that singleton is non-null before its field is
			// assigned.
			synchronized (ClientFilterProvider.class) {
				getClientFilter();
				IClientFilter filter = (IClientFilter) c.newInstance();
				if (EMPTY_STRING.equals(filter.getBasketFormula()) && 
					EMPTY_STRING.equals(filter.getOutboundFormula()) && 
					EMPTY_STRING.equals(filter.getInboundFormula()) ) {
					filter = null;
				}
				singleton.clientFilter = filter;
			}
			// This runs after the swap, so it sees the newly installed filter; its failure is only
			// logged.
			try {
				ServerSideProcessor.getInstance().getCollections();
			}catch(Exception e){
				Log.error(CLASS_NAME, "loadFilter:getCollections",  e);
			}
		
			Log.info(CLASS_NAME , "<run>", f+ "  is loaded");
		} finally {
			IOUtils.closeQuietly(os);
		}
	}



}
