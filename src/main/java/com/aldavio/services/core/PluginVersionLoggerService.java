/*
 * Walks <ROOT>/lib/plugin.war and its subfolders, reads each jar's manifest version, and logs the
 * sorted list when the service starts. collect gathers one "name version" line per jar, and
 * version opens one jar and closes it again. A missing folder or one with no jars gives an empty
 * stamp, which start replaces with a fixed notice.
 */
package com.aldavio.services.core;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Logs, at start, the versions of the plugin jars under &lt;ROOT&gt;/lib/plugin.war (each jar's
 * manifest Implementation-Version).
 */
public class PluginVersionLoggerService extends AbstractService {
	private static final String CLASSNAME = PluginVersionLoggerService.class.getName();
	public static final String SERVICE_NAME = "PLUGIN_JAR_VERSION_LOGGER";

	/**
	 * Only picks the heading of the stamp; the same folder is scanned on either side.
	 */
	private final boolean serverSide;

	public PluginVersionLoggerService(boolean serverSide) {
		super(SERVICE_NAME, "Logs the versions of the plugin jars", "Automatic");
		this.serverSide = serverSide;
	}

	public void start() throws Exception {
		String stamp = getVersionStamp(serverSide);
		Log.notice(CLASSNAME, "start", stamp.length() > 0 ? stamp : "Plugin version information not available.");
	}

	public void stop() throws Exception {
	}

	/**
	 * One line per plugin jar, "name version", after a heading naming the side; empty when there
	 * is no plugin jar.
	 */
	public static String getVersionStamp(boolean serverSide) {
		List<String> lines = new ArrayList<String>();
		collect(new File(PropertyFile.getInstance().getRootDir() + File.separator + "lib" + File.separator + "plugin.war"), lines);
		if (lines.isEmpty()) {
			return "";
		}
		// Sorting gives a fixed order whatever order listFiles returns; for example, "a.jar 1.0"
		// comes before "b.jar (no version)".
		Collections.sort(lines);
		StringBuilder stamp = new StringBuilder(serverSide ? "Server plugin versions:" : "Plugin versions:");
		for (String line : lines) {
			stamp.append(System.getProperty("line.separator")).append(line);
		}
		return stamp.toString();
	}

	private static void collect(File dir, List<String> lines) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, lines);
			} else if (file.getName().endsWith(".jar")) {
				// Only the file name is kept, so jars of the same name in two subfolders give two
				// lines that start the same.
				lines.add(file.getName() + " " + version(file));
			}
		}
	}

	private static String version(File jar) {
		try {
			JarFile jarFile = new JarFile(jar);
			try {
				Manifest manifest = jarFile.getManifest();
				// A jar with no manifest, or with no Implementation-Version in it, is shown as
				// "(no version)".
				String version = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				return version == null ? "(no version)" : version;
			} finally {
				jarFile.close();
			}
		} catch (Exception e) {
			// A jar that cannot be opened or read still gets a line, and the scan goes on.
			return "(unreadable: " + e.getMessage() + ")";
		}
	}
}
