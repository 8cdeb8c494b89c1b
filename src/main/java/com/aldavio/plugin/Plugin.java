package com.aldavio.plugin;

/**
 * A plugin: a named set of jars in a folder of lib/plugin.war, and the class loader over them.
 */
public class Plugin {
	private final String name;
	private final String directory;
	private volatile ClassLoader classLoader;

	public Plugin(String name, String directory) {
		this.name = name;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public String getDirectory() {
		return directory;
	}

	/** Null until the plugin is added to the PluginManager. */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public String toString() {
		return name + " (" + directory + ")";
	}
}
