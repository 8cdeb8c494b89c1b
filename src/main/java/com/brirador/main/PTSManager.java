package com.brirador.main;

import com.brirador.neuron.client.AlgorithmException;
import com.brirador.utils.DynamicClassLoader;
import com.brirador.utils.DynamicCompiler;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.File;

/**
 * Loads the algorithms: the classes a user places, as source or compiled, in the algorithm
 * directory (the setting ALGORITHM_DIR, by default ROOT/data/workspace/algorithms). An algorithm
 * is named by its path in that directory without the extension (its class name there); a source
 * is compiled in place. Each load takes the class anew, so a recompiled algorithm is used at its
 * next start.
 */
public final class PTSManager {

	private static final String CLASSNAME = "PTSManager";

	private PTSManager() {
	}

	/** The algorithm directory; this process has one, whatever the user and workspace numbers. */
	public static String getAlgorithmDir(int user, int workspace) {
		PropertyFile props = PropertyFile.getInstance();
		return props.getProperty("ALGORITHM_DIR", props.getRootDir() + File.separator + "data" + File.separator + "workspace" + File.separator + "algorithms");
	}

	/** Loads the algorithm of a .java (compiled first) or .class file of the algorithm directory. */
	public static void loadAlgorithm(String path, int user, int workspace) throws Exception {
		File algorithmDir = new File(getAlgorithmDir(user, workspace)).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		String relative = algorithmDir.toPath().relativize(file.toPath()).toString();
		int dot = relative.lastIndexOf('.');
		if (relative.startsWith("..") || dot < 0) {
			throw new AlgorithmException("Not an algorithm of " + algorithmDir + ": " + path);
		}
		if (relative.endsWith(".java")) {
			String errors = DynamicCompiler.compile(file.getPath(), DynamicCompiler.getClasspath(), algorithmDir.getPath());
			if (errors != null) {
				throw new AlgorithmException("Compiling " + path + " failed:\n" + errors);
			}
		}
		String name = relative.substring(0, dot).replace(File.separatorChar, '/');
		Class<?> algorithmClass = DynamicClassLoader.loadClass(name.replace('/', '.'), algorithmDir.getPath());
		if (!Runnable.class.isAssignableFrom(algorithmClass)) {
			throw new AlgorithmException("The algorithm " + name + " is not Runnable.");
		}
		AlgorithmManager.algorithmLoaded(name, algorithmClass);
		Log.notice(CLASSNAME, "loadAlgorithm", "Loaded algorithm " + name);
	}

	/** Loads every compiled algorithm of the algorithm directory; a failure is logged. */
	public static void loadAlgorithms() {
		loadClasses(new File(getAlgorithmDir(0, 0)));
	}

	private static void loadClasses(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				loadClasses(file);
			} else if (file.getName().endsWith(".class") && file.getName().indexOf('$') < 0) {
				try {
					loadAlgorithm(file.getPath(), 0, 0);
				} catch (Throwable t) {
					Log.error(CLASSNAME, "loadAlgorithms", "Cannot load " + file, t);
				}
			}
		}
	}
}
