/*
 * Shared helpers: the platform line separator and the client filters folder under the root
 * directory from the property file.
 */
package com.brirador.utils;

import com.brirador.utils.properties.PropertyFile;

import java.io.File;

public class Util {
	/**
	 * Read once when the class loads.
	 */
	public static final String EOL = System.getProperty("line.separator");

	/**
	 * The folder of uploaded client filters: &lt;ROOT&gt;/filters.
	 */
	public static String getFiltersDirectory() {
		return PropertyFile.getInstance().getRootDir() + File.separator + "filters";
	}
}
