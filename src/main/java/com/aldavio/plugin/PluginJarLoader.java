package com.aldavio.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of a plugin's jars.
 */
public class PluginJarLoader extends URLClassLoader {
	public PluginJarLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
