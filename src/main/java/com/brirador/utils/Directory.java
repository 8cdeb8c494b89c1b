package com.brirador.utils;

import java.io.File;

public class Directory {
	/**
	 * Creates the directory with any missing parents; an existing directory is left as it is.
	 */
	public static void mkdir(File dir) {
		dir.mkdirs();
	}

	public static void mkdir(String dir) {
		mkdir(new File(dir));
	}
}
