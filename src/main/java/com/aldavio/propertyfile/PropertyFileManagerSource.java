package com.aldavio.propertyfile;

/**
 * The property file manager of this process.
 */
public class PropertyFileManagerSource {
	private static final PropertyFileManager MANAGER = new PropertyFileManager();

	public static PropertyFileManager getManager() {
		return MANAGER;
	}
}
