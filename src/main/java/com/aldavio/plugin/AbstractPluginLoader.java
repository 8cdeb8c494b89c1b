package com.aldavio.plugin;

import com.brirador.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the class loader of one plugin, and keeps the jars it holds, by file name.
 */
public abstract class AbstractPluginLoader {
	private final Map<String, String> fileNameToFilePath = new LinkedHashMap<String, String>();

	public abstract ClassLoader loadPlugin(Plugin plugin) throws Exception;

	public abstract ClassLoader reloadPlugin(Plugin plugin, PluginReloadEvent event) throws Exception;

	/**
	 * The jars in the folder, in name order, which become all the jars kept; none when there is
	 * no such folder.
	 */
	protected URL[] getURLsFromDirectory(String directory) throws MalformedURLException {
		fileNameToFilePath.clear();
		File[] jars = new File(directory).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".jar");
			}
		});
		if (jars == null) {
			Log.notice(getClass().getName(), "getURLsFromDirectory", "No plugin folder " + directory);
			return new URL[0];
		}
		Arrays.sort(jars);
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			addFileNameToFilePath(jars[i].getName(), jars[i].getPath());
			urls[i] = jars[i].toURI().toURL();
		}
		return urls;
	}

	protected void removeFileNameMapping(String fileName) {
		fileNameToFilePath.remove(fileName);
	}

	protected void addFileNameToFilePath(String fileName, String filePath) {
		fileNameToFilePath.put(fileName, filePath);
	}

	protected Collection<String> getFilePaths() {
		return fileNameToFilePath.values();
	}
}
