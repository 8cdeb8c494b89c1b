package com.brirador.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes compiled by DynamicCompiler. Each call uses a new class loader, so a class
 * compiled again is loaded in its new form.
 */
public class DynamicClassLoader {
	public static Class<?> loadClass(String className, String classDir) throws ClassNotFoundException, MalformedURLException {
		URLClassLoader loader = new URLClassLoader(new URL[] {new File(classDir).toURI().toURL()}, DynamicClassLoader.class.getClassLoader());
		return loader.loadClass(className);
	}
}
