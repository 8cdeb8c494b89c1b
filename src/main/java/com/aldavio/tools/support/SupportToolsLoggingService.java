/*
 * Logs a single line at start with the Java version and vendor, the OS name, version and
 * architecture, the processor count, and heap use; stop does nothing.
 */
package com.aldavio.tools.support;

import com.brirador.utils.Log;
import com.aldavio.library.util.AbstractService;

/**
 * Logs, at start, what support needs to know of the machine: Java, operating system,
 * processors and memory.
 */
public class SupportToolsLoggingService extends AbstractService {
	private static final String CLASSNAME = SupportToolsLoggingService.class.getName();
	public static final String SERVICE_NAME = "SUPPORT_TOOLS_LOGGING_SERVICE";

	public SupportToolsLoggingService() {
		super(SERVICE_NAME, "Logs the system information for support", "Automatic");
	}

	public void start() throws Exception {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is totalMemory minus freeMemory, divided by 1048576 with integer division, so
		// for example 156762112 bytes (149.5m) is logged as 149m; maxMemory is the most the heap
		// may grow to.
		Log.notice(CLASSNAME, "start", "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
				+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", "
				+ runtime.availableProcessors() + " processors, memory used " + (runtime.totalMemory() - runtime.freeMemory()) / 1048576
				+ "m of " + runtime.maxMemory() / 1048576 + "m.");
	}

	public void stop() throws Exception {
	}
}
